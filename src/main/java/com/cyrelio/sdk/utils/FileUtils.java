/*
 * Appends lines to one log file under java.io.tmpdir, reopening it for every line; IOExceptions
 * are printed and swallowed.
 */
package com.cyrelio.sdk.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

	/**
	 * 日志文件，在应用的缓存目录（java.io.tmpdir）下
	 */
	static final File LOG_FILE = new File(System.getProperty("java.io.tmpdir"), "cyrelio_sdk.log");

	/**
	 * 追加一行到日志文件
	 */
	public static void writeFile(String line) {
		try {
			// Append mode keeps earlier lines and creates the file when absent; the text is
			// written in the platform default charset.
			FileWriter writer = new FileWriter(LOG_FILE, true);
			writer.write(line + "\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Checks for serial reader firmware and downloads it. check fetches the update XML, reads the
 * first version and file elements, and scales the version by 100 to compare with localVersion.
 * When the version is newer, it downloads the file into the cache directory. The code check
 * returns becomes the message what, and the target field carries the downloaded file across to the
 * message built in checkUpdate. ReadHandler then uploads that file when it receives
 * FILE_DOWNLOADED.
 */
package com.cyrelio.sdk.serial.update;

import android.content.Context;
import android.os.Handler;

import com.cyrelio.sdk.serial.ReadHandler;
import com.cyrelio.sdk.utils.HttpHelper;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * 检查串口读卡器的固件升级。升级说明为 XML：
 *
 * <pre>
 * &lt;update&gt;
 *     &lt;version&gt;V1.30&lt;/version&gt;   --固件版本
 *     &lt;file&gt;arm_130.bin&lt;/file&gt;    --固件文件，相对于 XML 的地址
 * &lt;/update&gt;
 * </pre>
 *
 * 版本比本地新时下载固件到应用的缓存目录，文件路径以 FILE_DOWNLOADED 发给 updateHandler。
 */
public class UpdateArmHelper {

    private final Context context;
    private final float localVersion;
    private final Handler updateHandler;
    /** 下载的固件文件 */
    private File target;

    /**
     * @param localVersion 读卡器当前版本 ×100，如 V1.23 为 123
     */
    public UpdateArmHelper(Context context, float localVersion, Handler updateHandler) {
        this.context = context;
        this.localVersion = localVersion;
        this.updateHandler = updateHandler;
    }

    /**
     * 检查升级，结果以消息发给 updateHandler
     *
     * @param async  是否在后台线程检查
     * @param xmlUrl 升级说明的地址
     */
    public void checkUpdate(boolean async, final String xmlUrl) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // On FILE_DOWNLOADED obj is the file's absolute path; for NO_NEW_VERSION or
                // CHECK_FAILED it is the XML address.
                int what = check(xmlUrl);
                updateHandler.obtainMessage(what,
                        what == ReadHandler.FILE_DOWNLOADED ? target.getAbsolutePath() : xmlUrl).sendToTarget();
            }
        };
        if (async) {
            new Thread(task).start();
        } else {
            // Runs check on the caller's thread, blocking it through both HTTP requests.
            task.run();
        }
    }

    private int check(String xmlUrl) {
        try {
            String xml = HttpHelper.get(xmlUrl);
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            String version = doc.getElementsByTagName("version").item(0).getTextContent().trim();
            String file = doc.getElementsByTagName("file").item(0).getTextContent().trim();
            // Text after the first V is parsed and multiplied by 100, so V1.30 gives about 130.
            // Text with no V is parsed whole.
            float newVersion = Float.parseFloat(version.substring(version.indexOf("V") + 1)) * 100;
            LogUtils.i("checkUpdate local " + localVersion + ", server " + newVersion);
            // Equal versions count as not newer, so nothing is downloaded.
            if (newVersion <= localVersion) {
                return ReadHandler.NO_NEW_VERSION;
            }
            // The file name is resolved against the XML address, so arm_130.bin names a file in
            // the same folder as the XML.
            URL fileUrl = new URL(new URL(xmlUrl), file);
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(new HttpGet(fileUrl.toString()));
            if (response.getStatusLine().getStatusCode() != 200) {
                client.getConnectionManager().shutdown();
                return ReadHandler.CHECK_FAILED;
            }
            // Named after the last path segment of the file URL; an existing cache file with that
            // name is overwritten.
            target = new File(context.getCacheDir(), new File(fileUrl.getPath()).getName());
            FileOutputStream out = new FileOutputStream(target);
            out.write(EntityUtils.toByteArray(response.getEntity()));
            out.close();
            client.getConnectionManager().shutdown();
            return ReadHandler.FILE_DOWNLOADED;
        } catch (Exception e) {
            LogUtils.e("checkUpdate " + e);
            return ReadHandler.CHECK_FAILED;
        }
    }
}

/*
 * Builds and checks frames in the layout described below. HEAD_LENGTH covers the 8-byte preamble
 * plus the 2-byte length, so the checksum sums start right after the length field.
 */
package com.cyrelio.sdk.bt;

import java.io.ByteArrayOutputStream;

/**
 * 联通版读卡器的帧：
 *
 * <pre>
 * 55 55 55 55 55 55 55 55  --帧头 8 byte
 * 长度                      --其后的字节数 2 byte（高位在前）
 * 方向                      --00 下行，01 上行
 * 类型 命令                 --2 byte
 * 数据                      --下行为参数，上行为状态（00 成功）和结果
 * 校验和                    --长度之后到校验和之前各字节之和 %256
 * </pre>
 */
public class BtUnicomProto {

	public static final int HEAD_LENGTH = 10;

	public static byte[] FormatDownLinkData(byte type, byte cmd, byte[] data) {
		int dataLen = data == null ? 0 : data.length;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		for (int i = 0; i < 8; i++) {
			frame.write(0x55);
		}
		// Counts direction, type, command, data and checksum. For example, 3 data bytes give 7,
		// written big-endian as 00 07.
		int length = 1 + 2 + dataLen + 1;
		frame.write(length >> 8);
		frame.write(length);
		frame.write(0x00);
		frame.write(type);
		frame.write(cmd);
		if (dataLen > 0) {
			frame.write(data, 0, dataLen);
		}
		byte[] bs = frame.toByteArray();
		// The checksum covers the bytes written so far and is then appended.
		frame.write(checksum(bs, bs.length));
		return frame.toByteArray();
	}

	public static boolean is_checksum_ok(byte[] frame) {
		// A frame needs at least one byte after the header. Its last byte must equal the sum of
		// the bytes before it, mod 256.
		return frame.length > HEAD_LENGTH
				&& checksum(frame, frame.length - 1) == frame[frame.length - 1];
	}

	private static byte checksum(byte[] frame, int end) {
		int sum = 0;
		for (int i = HEAD_LENGTH; i < end; i++) {
			sum += frame[i] & 0xFF;
		}
		return (byte) sum;
	}
}

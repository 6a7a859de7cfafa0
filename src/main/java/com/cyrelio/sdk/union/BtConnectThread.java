/*
 * Splits the Bluetooth byte stream into frames. BtReadClient sets mode before each exchange. Each
 * call parses one complete frame at off, passes it to the matching BtReadClient handler and
 * reports how many bytes it used.
 */
package com.cyrelio.sdk.union;

import android.bluetooth.BluetoothSocket;

import com.cyrelio.sdk.bt.BtCommThread;
import com.cyrelio.sdk.bt.BtUnicomProto;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.util.Arrays;

/**
 * 联通版蓝牙收发线程，按 mode 解析收到的帧：
 * 3 加密验证的 BB 帧 [BB, 命令码, 长度, 数据, 校验和]；
 * 7 读卡器帧，7 字节报文头（第 4 字节为类型，第 5、6 字节为长度）加数据；
 * 11 联通帧（见 BtUnicomProto）。
 */
class BtConnectThread extends BtCommThread {

	int mode = 3;

	private final BtReadClient client;

	BtConnectThread(BtReadClient client, BluetoothSocket socket) {
		super(socket);
		this.client = client;
	}

	/**
	 * @return 处理掉的字节数；0 表示帧未收全；-1 表示数据无法识别，全部丢弃
	 */
	@Override
	protected int handleFrame(byte[] data, int off, int count) {
		if (mode == 3) {
			if (count < 3) {
				return 0;
			}
			if (data[off] != (byte) 0xBB) {
				return -1;
			}
			// The length byte counts only the data, so a frame is 3 header bytes, the data and 1
			// checksum byte. Length byte 0x10 gives 20 bytes, and the body passed on still ends
			// with the checksum.
			int length = 3 + (data[off + 2] & 0xFF) + 1;
			if (count < length) {
				return 0;
			}
			client.handleResponse(Arrays.copyOfRange(data, off, off + 3),
					Arrays.copyOfRange(data, off + 3, off + length));
			return length;
		}
		int headLength = mode == 11 ? BtUnicomProto.HEAD_LENGTH : 7;
		if (count < headLength) {
			return 0;
		}
		// Length is big-endian in the last two header bytes: 0x01 0x02 gives 258 data bytes, so a
		// mode 7 frame is 265 bytes.
		int length = ((data[off + headLength - 2] & 0xFF) << 8) | (data[off + headLength - 1] & 0xFF);
		if (count < headLength + length) {
			return 0;
		}
		byte[] head = Arrays.copyOfRange(data, off, off + headLength);
		byte[] body = Arrays.copyOfRange(data, off + headLength, off + headLength + length);
		LogUtils.i("bt receive " + ByteUtils.formatData(body, 64));
		if (mode == 11) {
			client.handleUnicomFrame(head, body, length);
		} else if (head[4] == 0x69) {
			client.handleDataWithCA(body, length);
		} else {
			// 透传帧属于在线读卡，不结束等待
			client.handleData(head, body);
			return headLength + length;
		}
		// Unicom and 0x69 frames are single replies, so the waiting request is released here;
		// handleUnicomFrame itself never releases it.
		client.cancelLatch();
		return headLength + length;
	}

	/**
	 * 丢弃读了一半的帧
	 */
	public void reset() {
		stopRead();
	}
}

/*
 * Reads one Bluetooth socket: run appends each read to an accumulation buffer and calls
 * handleFrame repeatedly to take complete frames off the front, keeping a partial tail for the
 * next read. Results reach the BtReadClient as field values followed by signalResponse or
 * cancelLatch. write creates a fresh latch on that client before sending, so a fast reply still
 * releases it. The parse loop, write and stopRead share the instance lock, so stopRead cannot
 * clear the buffer halfway through a parse.
 */
package com.cyrelio.sdk.bt;

import android.bluetooth.BluetoothSocket;

import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * 蓝牙收发线程。读卡器的应答有两种：
 * 7 字节报文头（第 4 字节为类型，第 5、6 字节为数据长度）加数据，类型 0x69 的数据为
 * [命令(2), 状态, 数据..., 校验]，其它类型的帧交给 handleData；
 * A5 A5 帧 [A5 A5, 序号, 命令, 总长度(2), 数据, 异或]。
 * 子类以 handleFrame 解析其它的帧。
 */
public class BtCommThread extends Thread {

	private static final byte CMD_SIGNAL = 0x10;

	private BtReadClient client;
	private final BluetoothSocket socket;
	private InputStream in;
	private OutputStream out;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	BtCommThread(BtReadClient client, BluetoothSocket socket) {
		this(socket);
		this.client = client;
	}

	protected BtCommThread(BluetoothSocket socket) {
		this.socket = socket;
		try {
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (IOException e) {
			LogUtils.e("BtCommThread " + e.getMessage());
		}
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		try {
			int size;
			// Ends when read returns -1 at end of stream, or through the IOException catch.
			while ((size = in.read(buffer)) > 0) {
				synchronized (this) {
					received.write(buffer, 0, size);
					byte[] data = received.toByteArray();
					int off = 0;
					int used;
					while ((used = handleFrame(data, off, data.length - off)) > 0) {
						off += used;
					}
					// After the loop, used is 0 for an incomplete frame, whose bytes are kept, or
					// -1, which drops everything left.
					received.reset();
					if (used == 0) {
						received.write(data, off, data.length - off);
					}
				}
			}
		} catch (IOException e) {
			LogUtils.w("BtCommThread end " + e.getMessage());
		}
	}

	/**
	 * @return 处理掉的字节数；0 表示帧未收全；-1 表示数据无法识别，全部丢弃
	 */
	protected int handleFrame(byte[] data, int off, int count) {
		if (count < 7) {
			return 0;
		}
		if (data[off] == (byte) 0xA5 && data[off + 1] == (byte) 0xA5) {
			// For A5 A5 frames, the big-endian length in bytes 4 and 5 is the whole frame size.
			// For example, 00 08 consumes 8 bytes.
			int length = ((data[off + 4] & 0xFF) << 8) | (data[off + 5] & 0xFF);
			if (length < 7) {
				return -1;
			}
			if (count < length) {
				return 0;
			}
			if (data[off + 3] == CMD_SIGNAL) {
				// The signal strength byte comes right after the length field.
				client.signalIntensity = data[off + 6] & 0xFF;
				client.signalResponse();
			}
			return length;
		}
		// Other frames carry the body length in bytes 5 and 6 after a 7-byte header. For example,
		// 00 0A means 17 bytes are consumed.
		int length = ((data[off + 5] & 0xFF) << 8) | (data[off + 6] & 0xFF);
		if (count < 7 + length) {
			return 0;
		}
		byte[] body = Arrays.copyOfRange(data, off + 7, off + 7 + length);
		if (data[off + 4] == 0x69) {
			handleReply(body, length);
		} else {
			// 在线读卡时转给服务器的应答，读卡仍在等待
			client.handleData(Arrays.copyOfRange(data, off, off + 7), body);
		}
		return 7 + length;
	}

	private void handleReply(byte[] body, int length) {
		LogUtils.i("bt receive " + ByteUtils.formatData(body, 64));
		if (length < 3) {
			return;
		}
		// 0x90 means success. Otherwise the status byte itself becomes the stored result.
		boolean ok = body[2] == (byte) 0x90;
		if (body[0] == 0x08 && body[1] == 0x01) {
			try {
				// The text leaves out the 3-byte prefix and the trailing check byte. For example,
				// a body length of 25 gives 21 characters.
				client.iccid = ok ? new String(body, 3, length - 4, "UTF-8") : String.valueOf(body[2]);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (body[0] == 0x08 && body[1] == 0x61) {
			if (ok) {
				// The trailing check byte is dropped here as well.
				client.imsiData = Arrays.copyOfRange(body, 3, length - 1);
			} else {
				client.imsiReadResult = body[2];
			}
		} else if (body[0] == 0x08 && body[1] == 0x62) {
			client.imsiWriteResult = ok ? 1 : body[2];
		} else if (body[0] == 0x08 && body[1] == 0x63) {
			client.smscResult = ok ? 1 : body[2];
		} else {
			// Any other reply, such as a card read, goes to handleDataWithCA and ends the wait
			// through cancelLatch instead of signalResponse.
			client.handleDataWithCA(body, length);
			client.cancelLatch();
			return;
		}
		client.signalResponse();
	}

	public synchronized void write(byte[] data) {
		// Threads built with the protected constructor have no client and create no latch.
		if (client != null) {
			// 应答的等待在发送前建立
			client.latch = new CountDownLatch(1);
		}
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			LogUtils.e("bt write " + e.getMessage());
		}
	}

	/**
	 * 丢弃读了一半的应答
	 */
	public synchronized void stopRead() {
		received.reset();
	}

	public void cancel() {
		try {
			socket.close();
		} catch (IOException e) {
			LogUtils.e("bt close " + e.getMessage());
		}
	}
}

/*
 * Reads USB IN packets in a loop with one queued UsbRequest and rebuilds each reply in the
 * OtgReadClient's shared fields: header, receivedData and packet counts. It releases the client's
 * latch when the last packet or a requested resend arrives. lostPackStatus 2 marks a pending
 * resend, so packet 1 then fills its own slot instead of starting a new frame. write clears that
 * mark for any other command.
 */
package com.cyrelio.sdk.otg;

import android.hardware.usb.UsbRequest;

import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * USB 收发线程。读卡器的应答（7 字节报文头，第 4 字节为类型，第 5、6 字节为数据长度，再加数据）
 * 分成若干 USB 包发来，每包第 1 字节为包号（从 1 起），其后 63 字节为应答内容。
 * 收全一帧后按类型交给 OtgReadClient：0x69 handleDataWithCA，0x40 handleDataWithDM，0x60 M1 卡数据。
 * 补包请求（cmd_lost_pack）的应答是那一个包本身，放回原位。
 */
class CommandThread extends Thread {

	private static final int PACKET_DATA = 63;

	private final OtgReadClient client;
	private final UsbRequest request = new UsbRequest();

	CommandThread(OtgReadClient client) {
		this.client = client;
		request.initialize(client.usbConnection, client.inEndpoint);
	}

	@Override
	public void run() {
		ByteBuffer buffer = ByteBuffer.wrap(client.dataBuffer);
		while (!isInterrupted()) {
			buffer.clear();
			// Stops when queueing fails or requestWait returns some other request.
			if (!request.queue(buffer, client.dataBuffer.length)
					|| client.usbConnection.requestWait() != request) {
				break;
			}
			// position is the byte count the request filled. A packet needs its number plus at
			// least one data byte.
			if (buffer.position() > 1) {
				handlePacket(client.dataBuffer[0] & 0xFF,
						Arrays.copyOfRange(client.dataBuffer, 1, buffer.position()));
			}
		}
		LogUtils.w("CommandThread end");
	}

	private void handlePacket(int packetNo, byte[] data) {
		if (packetNo == 1 && client.lostPackStatus != 2) {
			System.arraycopy(data, 0, client.headerBuffer, 0, client.headerBuffer.length);
			int length = 7 + (((client.headerBuffer[5] & 0xFF) << 8) | (client.headerBuffer[6] & 0xFF));
			client.receivedData = new byte[length];
			// Rounds up. For example, a 100-byte body plus the 7-byte header is 107 bytes, which
			// needs 2 packets of 63.
			client.totalPackets = (length + PACKET_DATA - 1) / PACKET_DATA;
			client.receivedPackets = new ArrayList();
			client.packetCount = 0;
		}
		if (client.receivedData == null || packetNo < 1 || packetNo > client.totalPackets) {
			return;
		}
		int offset = (packetNo - 1) * PACKET_DATA;
		// The last packet is cut to the bytes left in the frame, for example 107 - 63 = 44.
		System.arraycopy(data, 0, client.receivedData, offset,
				Math.min(data.length, client.receivedData.length - offset));
		// A resent packet is counted only once.
		if (!client.receivedPackets.contains(packetNo)) {
			client.receivedPackets.add(packetNo);
			client.packetCount++;
		}
		if (client.lostPackStatus == 2) {
			// 补包的应答
			client.lostPackStatus = 0;
			client.cancelLatch();
		} else if (packetNo == client.totalPackets) {
			// If a packet is missing, the frame is not handled, but the latch and timeout are
			// still released.
			if (client.packetCount == client.totalPackets) {
				handleFrame();
			} else {
				LogUtils.w("lost packets: " + client.packetCount + "/" + client.totalPackets);
			}
			client.cancelLatch();
			client.cancelTimeout();
		}
	}

	private void handleFrame() {
		int length = client.receivedData.length - 7;
		byte[] body = Arrays.copyOfRange(client.receivedData, 7, client.receivedData.length);
		LogUtils.i("otg receive " + ByteUtils.formatData(body, 64));
		switch (client.headerBuffer[4]) {
		case 0x69:
			client.handleDataWithCA(body, length);
			break;
		case 0x40:
			client.handleDataWithDM(body, length);
			break;
		case 0x60:
			client.m1CardData = body;
			break;
		default:
			break;
		}
	}

	public void write(byte[] data) {
		LogUtils.i("otg write " + ByteUtils.formatData(data, 64));
		// 补包请求以 09 12 n 和校验结尾；其它命令的应答是新的一帧，不再等补包
		if (data.length < 4 || data[data.length - 4] != 0x09 || data[data.length - 3] != 0x12) {
			client.lostPackStatus = 0;
		}
		// Bulk-sends on the OUT endpoint with a 1000 ms timeout.
		client.usbConnection.bulkTransfer(client.outEndpoint, data, data.length, 1000);
	}

	public void cancel() {
		request.close();
	}
}

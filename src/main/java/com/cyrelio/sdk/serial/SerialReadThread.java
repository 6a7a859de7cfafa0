/*
 * Reads the client's serial input on its own thread and rebuilds replies from a 7-byte header
 * followed by a body whose length the header gives, handing each one to the client. Parse state
 * lives on the client (dataTransfer, expectedLength, frameBuffer), and writeData resets it before
 * each command so that the reply is parsed from an empty buffer. After a reply with the A_pre
 * header, it calls client.cancelLatch to release the caller waiting in launchLatch. The loop ends
 * on interrupt, end of stream, a read error or a missing input stream.
 */
package com.cyrelio.sdk.serial;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

class SerialReadThread extends Thread {

	/**
	 * Counts bytes since the last write; used only in log output.
	 */
	private int totalRead;
	final SerialReadClient client;

	public SerialReadThread(final SerialReadClient client) {
		super();
		this.client = client;
		// Sets up the shared buffer and header state before run uses them.
		resetReadState();
	}

	@Override
	public void run() {
		super.run();
		while (!isInterrupted()) {
			int size = 0;
			try {
				byte[] buffer = new byte[256];
				if (client.inputStream != null) {
					// Waits for up to 256 bytes; -1 becomes an EOFException so that it takes the
					// read-error path.
					size = client.inputStream.read(buffer, 0, buffer.length);
					if (size < 0) {
						throw new EOFException("end of stream");
					}
					totalRead += size;
					LogUtils.d(size
							+ "，currentRead"
							+ totalRead
							+ ","
							+ Thread.currentThread().getName()
							+ ",data:"
							+ ByteUtils
									.formatData(Arrays.copyOf(buffer, size)));
					if (size > 0) {
						client.dataTransfer.AddData(buffer, size);

						// Parsing continues while bytes remain, so one read can finish several
						// replies, or a header and its body.
						while (client.dataTransfer.GetDataLen() > 0) {
							// 先读取报文头
							if (client.expectedLength == -1) {
								if (client.dataTransfer.GetDataLen() >= 7) {
									client.frameBuffer = new byte[7];
									client.dataTransfer
											.ReadMultiData(client.frameBuffer,
													client.frameBuffer.length);
									if (Arrays.equals(client.B,
											Arrays.copyOf(client.frameBuffer, 5))) {
										// Big-endian length from header bytes 5 and 6, e.g. 0x00
										// 0x1E gives 30. Outside 3 to 84 the header is dropped,
										// and the next 7 bytes are tried as a header.
										int length = (((client.frameBuffer[5] & 0xFF) << 8) | (client.frameBuffer[6] & 0xFF));
										if (length >= 3
												&& length <= 84) {
											client.expectedLength = length;
										}

									} else if (Arrays
											.equals(client.A_pre,
													Arrays.copyOf(
															client.frameBuffer,
															client.A_pre.length))) {
										// Any length is taken here, including 0, which the body
										// branch discards without calling cancelLatch.
										client.expectedLength = ((client.frameBuffer[5] & 0xFF) << 8)
												| (client.frameBuffer[6] & 0xFF);
										LogUtils.i("数据长度:"
												+ client.expectedLength);
									} else {
										// An unknown header discards all buffered bytes, and
										// parsing restarts with the next bytes read.
										resetReadState();
										LogUtils.w("不支持的数据头"
												+ client.expectedLength + " "
												+ ByteUtils.formatData(client.frameBuffer));
										break;
									}
								} else {
									// 数据不够，没有办法操作的
									break;
								}
							} else {
								// 在获得长度之后，检查当前已经读取的数据大小是否足够
								if (client.dataTransfer.GetDataLen() >= client.expectedLength) {
									if (client.expectedLength > 0) {
										byte[] bodyData = new byte[client.expectedLength];
										client.dataTransfer.ReadMultiData(
												bodyData, client.expectedLength);

										if (Arrays.equals(client.B,
												Arrays.copyOf(client.frameBuffer,
														5))) {
											client.handleData(
													client.frameBuffer, bodyData);
											// The header state resets, but any remaining bytes
											// stay buffered for the next frame.
											client.expectedLength = -1;
										} else if (Arrays.equals(
												client.A_pre,
												Arrays.copyOf(
														client.frameBuffer,
														client.A_pre.length))) {
											LogUtils.d("串口回复数据 "
													+ ByteUtils
															.formatData(bodyData));
											client.readFlag = false;
											// Header byte 4 picks the handler: 0x69 for card and
											// module replies, 0x40 for the I2C replies.
											switch (client.frameBuffer[4]) {
											case 0x69:
												client.handleDataWithCA(
														bodyData,
														client.expectedLength);
												break;
											case 0x40:
												client.handleDataWithDM(Arrays
														.copyOf(bodyData,
																client.expectedLength),
														client.expectedLength);
												break;
											default:
												break;
											}
											// The caller is released only after the handler has
											// stored its result; resetReadState then drops any
											// bytes that follow this reply.
											client.cancelLatch();
											resetReadState();
										}
									} else {
										client.expectedLength = -1;
										break;
									}
								} else {
									break;
								}
							}
						}
					}
					// An interrupt during this pause throws InterruptedException and ends the
					// thread.
					Thread.sleep(10);
				} else {
					LogUtils.w("ReadThread  run mFileInputStream == null");
					break;
				}
			} catch (IOException e) {

				// A read failure or the end of the stream closes the port and ends this thread. A
				// thread that closeSerialPort interrupted ends without closing again, so that it
				// cannot close a port opened after it.
				LogUtils.e("SerialReadClient IOEXception e " + e.getMessage());
				if (!isInterrupted()) {
					client.closeSerialPort();
				}
				break;
			} catch (InterruptedException e) {
				// closeSerialPort interrupted the sleep
				break;
			} catch (Exception e) {
				LogUtils.e("SerialReadClient InterruptedException e "
						+ e.getLocalizedMessage());
				// Other exceptions, such as one from a handler, are logged, and reading continues
				// with the same parse state.
				continue;
			}
		}
	}

	/**
	 * 重置一次读取
	 */
	private void resetReadState() {
		client.expectedLength = -1;
		// A new DataTransfer discards any partial frame.
		client.dataTransfer = new DataTransfer(3096);
	}

	public void writeData(byte[] data) {
		// Drops any unfinished earlier reply so that the answer to this command is parsed from its
		// header.
		resetReadState();
		try {
			LogUtils.i("write " + ByteUtils.formatData(data));
			totalRead = 0;
			client.outputStream.write(data, 0, data.length);
		} catch (Exception e) {
			// A failed write is only logged; a caller waiting in launchLatch then gets no reply
			// for it.
			LogUtils.e("write:" + e.getMessage());
			e.printStackTrace();
		}
	}
}

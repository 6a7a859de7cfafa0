/*
 * If the client is still waiting, clears its waiting flag and releases its latch. Otherwise it
 * does nothing.
 */
package com.cyrelio.sdk.nfc;

/**
 * 等待卡片应答超时：仍在等待时结束等待
 */
class NfcTimeoutTask implements Runnable {

	private final NfcReadClient client;

	NfcTimeoutTask(NfcReadClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		if (client.waitingTimeout) {
			client.waitingTimeout = false;
			client.cancelLatch();
		}
	}
}

/*
 * Runnable that ends an offline read wait: it clears the client's inReadWithoutNet flag, then
 * releases its latch.
 */
package com.cyrelio.sdk.otg;

/**
 * 无网读卡等待超时：结束等待
 */
class TimeoutTask implements Runnable {

	private final OtgReadClient client;

	TimeoutTask(OtgReadClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		client.inReadWithoutNet = false;
		client.cancelLatch();
	}
}

/*
 * Broadcast receiver bound to one OtgReadClient that disconnects the reader when a USB device is
 * detached.
 */
package com.cyrelio.sdk.otg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.cyrelio.sdk.utils.LogUtils;

/**
 * USB 设备拔出时断开读卡器
 */
class UsbDetachReceiver extends BroadcastReceiver {

	private final OtgReadClient client;

	UsbDetachReceiver(OtgReadClient client) {
		this.client = client;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the detach action acts, and any detached USB device triggers disconnectOtg.
		if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
			LogUtils.w("usb device detached");
			client.disconnectOtg();
		}
	}
}

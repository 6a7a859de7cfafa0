/*
 * Receives true when a Bluetooth connect attempt succeeds, and false when it fails.
 */
package com.cyrelio.sdk.bt;

/**
 * 蓝牙连接结果的回调
 */
public interface OnBluetoothListener {

	void connectResult(boolean connected);
}

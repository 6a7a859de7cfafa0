package com.cyrelio.sdk.bt;

import android.bluetooth.BluetoothSocket;

/**
 * 蓝牙连接结果
 */
public interface IBtConnectListener {

	/**
	 * @param socket 已连接的 socket，连接失败时为 null
	 */
	void connectedBt(BluetoothSocket socket);
}

/*
 * Opens an RFCOMM socket to the device on a background thread, using the standard Serial Port
 * Profile UUID. The connected socket, or null on failure, goes to the client's connectedBt on the
 * main thread.
 */
package com.cyrelio.sdk.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * 在后台以串口协议（SPP）连接蓝牙读卡器，结果交给 connectedBt，失败时为 null
 */
class BtConnectTask extends AsyncTask<Void, Void, BluetoothSocket> {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final IBtConnectListener listener;
	private final BluetoothDevice device;

	BtConnectTask(BtReadClient client, BluetoothDevice device) {
		this.listener = client;
		this.device = device;
	}

	@Override
	protected BluetoothSocket doInBackground(Void... params) {
		BluetoothSocket socket = null;
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			return socket;
		} catch (IOException e) {
			LogUtils.e("connect bluetooth " + e.getMessage());
			// A socket that was created but failed to connect is closed, so only a connected
			// socket or null leaves this task.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
			return null;
		}
	}

	@Override
	protected void onPostExecute(BluetoothSocket socket) {
		listener.connectedBt(socket);
	}
}

/*
 * Handles connection events on the looper given to the constructor. OPEN marks the client
 * connected and sends the login, MESSAGE passes the string to handleServerMessage, and CLOSE or
 * ERROR marks it disconnected.
 */
package com.cyrelio.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyrelio.sdk.utils.LogUtils;
import com.cyrelio.websockets.WebSocketClient;

/**
 * 在 read_card 线程上处理与服务器连接的事件
 */
class ReadHandler extends Handler {

    private final KaerReadClient client;

    ReadHandler(KaerReadClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case WebSocketClient.OPEN:
                client.STATE = client.Connected;
                client.sendLogin(client.userName, client.appKey);
                break;
            case WebSocketClient.MESSAGE:
                client.handleServerMessage((String) msg.obj);
                break;
            case WebSocketClient.CLOSE:
            case WebSocketClient.ERROR:
                LogUtils.w("server disconnected " + msg.obj);
                client.STATE = client.Disconnect;
                // Released so that any wait on the client's latch ends once the link is gone.
                client.cancelLatch();
                break;
            default:
                break;
        }
    }
}

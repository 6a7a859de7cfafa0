/*
 * Runs the client's socket connect on a separate thread. If connectSocket throws, it logs the
 * error, pauses 100 ms and then releases the client's latch, so the waiting init call returns
 * instead of blocking.
 */
package com.cyrelio.sdk;

import com.cyrelio.sdk.utils.LogUtils;

/**
 * 连接服务器；连接不能发起时释放 init 的等待
 */
class ConnectRunnable implements Runnable {

    private final KaerReadClient client;
    private final String serverIP;
    private final int port;
    private final boolean useSSL;

    ConnectRunnable(KaerReadClient client, String serverIP, int port, boolean useSSL) {
        this.client = client;
        this.serverIP = serverIP;
        this.port = port;
        this.useSSL = useSSL;
    }

    @Override
    public void run() {
        try {
            client.connectSocket(serverIP, port, useSSL);
        } catch (Exception e) {
            LogUtils.e("connectSocket " + e);
            try {
                // init 启动本线程之后才开始等待，稍候再释放
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            client.cancelLatch();
        }
    }
}

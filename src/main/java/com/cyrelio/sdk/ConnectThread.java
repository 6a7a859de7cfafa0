/*
 * Opens a TCP connection on a background thread and reports the outcome through a listener
 * callback. The constructors store the target address, port and connect timeout, and run() builds
 * the socket, sets no-delay and small buffer sizes, and connects. Whether the connect succeeds or
 * fails, run() then calls the listener, if one was given, with the socket or with null. cancel()
 * closes the socket afterwards.
 */
package com.cyrelio.sdk;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import com.cyrelio.sdk.utils.LogUtils;

public class ConnectThread extends Thread {
    private Socket socket;
    private int timeout;
    private String ip;
    private int port;
    private OnConnectSocketListener onConnectSocketListener;

    public ConnectThread(OnConnectSocketListener onConnectSocketListener, String ip, int port, int timeout) {
        super();
        this.onConnectSocketListener = onConnectSocketListener;
        this.ip = ip;
        this.port = port;
        this.timeout = timeout;
    }

    public ConnectThread(OnConnectSocketListener onConnectSocketListener, String ip, int port) {
        super();
        this.onConnectSocketListener = onConnectSocketListener;
        this.ip = ip;
        this.port = port;
        // The default connect timeout is 5 * 1000 = 5000 milliseconds, or five seconds.
        this.timeout = 5 * 1000;
    }

    @Override
    public void run() {
        super.run();
        socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.setSendBufferSize(128);
            socket.setReceiveBufferSize(2048);
            /** 连接的超时设置 */
            socket.connect(new InetSocketAddress(ip, port), timeout);
        } catch (Exception e) {
            // The socket is set to null on any failure, timeouts included, so the listener gets
            // null rather than an unconnected socket.
            socket = null;
            LogUtils.e("socket.test", "连接失败:" + e.toString());
        }
        if (onConnectSocketListener != null) {
            onConnectSocketListener.connectSocket(socket);
        }
    }

    /**
     * 关闭链接。
     */
    public void cancel() {
        // Before run() has connected, or after a failed connect, this check fails and cancel does
        // nothing.
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 连接结果的监听
     */
    public interface OnConnectSocketListener {
        // 回调当前已经生成的socket，连接失败时为null
        void connectSocket(Socket socket);
    }
}

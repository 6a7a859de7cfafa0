/*
 * Wraps the Java-WebSocket client so that events from the library's threads reach the app as
 * Handler messages handled on the Handler's own thread. Callers build it with the target URI, a
 * Handler and extra handshake headers, may install trust managers for wss, and then connect. Each
 * event becomes one message whose what is OPEN, MESSAGE, CLOSE or ERROR.
 */
package com.cyrelio.websockets;

import android.os.Handler;

import com.cyrelio.sdk.utils.LogUtils;

import java.net.URI;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.java_websocket.handshake.ServerHandshake;

/**
 * 基于 Java-WebSocket 的客户端，连接事件以消息发给 Handler：
 * OPEN，MESSAGE（obj 为文本），CLOSE，ERROR（obj 为异常）
 */
public class WebSocketClient extends org.java_websocket.client.WebSocketClient {

    public static final int OPEN = 1;
    public static final int MESSAGE = 2;
    public static final int CLOSE = 3;
    public static final int ERROR = 4;

    private final Handler handler;

    public WebSocketClient(URI serverUri, Handler handler, Map<String, String> headers) {
        super(serverUri, headers);
        this.handler = handler;
    }

    /**
     * 安全连接（wss）时用这些 TrustManager 校验服务器证书
     */
    public void setTrustManagers(TrustManager[] trustManagers) {
        // Plain ws URIs keep the default socket factory, and the call does nothing for them.
        if (!"wss".equals(getURI().getScheme())) {
            return;
        }
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            setSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            LogUtils.e("setTrustManagers " + e);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        handler.obtainMessage(OPEN).sendToTarget();
    }

    @Override
    public void onMessage(String message) {
        handler.obtainMessage(MESSAGE, message).sendToTarget();
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Only the reason text travels; the close code and the remote flag are dropped.
        handler.obtainMessage(CLOSE, reason).sendToTarget();
    }

    @Override
    public void onError(Exception ex) {
        handler.obtainMessage(ERROR, ex).sendToTarget();
    }
}

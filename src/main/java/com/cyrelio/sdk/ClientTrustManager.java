/*
 * Implements X509TrustManager so that both check methods return without throwing for any chain and
 * the accepted-issuer list is empty. The client passed to the constructor is not stored.
 */
package com.cyrelio.sdk;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * 接受服务器的任何证书链
 */
class ClientTrustManager implements X509TrustManager {

    ClientTrustManager(KaerReadClient client) {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}

/*
 * Runs as the select-card timeout. It logs, then ends the read through readResult with the
 * select-card error code and no card data.
 */
package com.cyrelio.sdk;

import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

/**
 * 选卡超时：选卡指令在规定时间内没有应答，读卡以选卡失败结束
 */
class ReadTimeoutTask implements Runnable {

    private final KaerReadClient client;

    ReadTimeoutTask(KaerReadClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        LogUtils.w("select card timeout");
        client.readResult(CardCode.KT8000_SelectCardError, null);
    }
}

package com.cyrelio.sdk;

/**
 * 在线读卡的进度回调
 */
public interface OnClientCallback {

    /**
     * @param progress 读卡进度 1~100
     */
    void updateProgress(int progress);

    /**
     * 开始读卡
     *
     * @param time 开始时间（毫秒）
     */
    void preExcute(long time);
}

/*
 * Bridges UpdateArmHelper and SerialReadClient on the main looper. FILE_DOWNLOADED starts the
 * frame upload. Every other code, such as NO_NEW_VERSION or CHECK_FAILED, passes straight on to
 * the client's callbackHandler.
 */
package com.cyrelio.sdk.serial;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyrelio.sdk.utils.LogUtils;

import java.util.List;

/**
 * 串口读卡器升级的消息处理（主线程）。固件下载完成后在后台线程按 1024 字节一帧发给读卡器，
 * 进度和结果发给 checkUpdate 传入的 callbackHandler；其它消息原样转给 callbackHandler。
 */
public class ReadHandler extends Handler {

    /** 升级进度：arg1 已发送帧数，arg2 总帧数 */
    public static final int UPDATE_PROGRESS = 0x1001;
    /** 升级成功 */
    public static final int UPDATE_SUCCESS = 0x1002;
    /** 升级失败：arg1 失败的帧序号，arg2 结果码 */
    public static final int UPDATE_FAILED = 0x1003;
    /** 没有更新的版本 */
    public static final int NO_NEW_VERSION = 0x1005;
    /** 获取升级信息或下载固件失败 */
    public static final int CHECK_FAILED = 0x1006;
    /** 固件已下载到 obj 所指的文件 */
    public static final int FILE_DOWNLOADED = 0x1007;

    private final SerialReadClient client;

    ReadHandler(SerialReadClient client) {
        super(Looper.getMainLooper());
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == FILE_DOWNLOADED) {
            final String path = (String) msg.obj;
            // The upload loops over every frame, so it runs on its own thread and keeps the main
            // looper free.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendUpdateFile(path);
                }
            }).start();
        } else if (client.callbackHandler != null) {
            // A new message is built because msg is recycled once handleMessage returns. With no
            // callbackHandler the message is dropped.
            client.callbackHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
        }
    }

    private void sendUpdateFile(String path) {
        List frames = client.readUpdateFile(path);
        int count = frames.size();
        // An empty frame list is reported as a failure at frame 0 with result code 2.
        if (count == 0) {
            client.callbackHandler.obtainMessage(UPDATE_FAILED, 0, 2, path).sendToTarget();
            return;
        }
        // Frames are numbered from 1, and frame i is list element i - 1. With 3 frames the
        // callback sees progress 1/3, 2/3 and 3/3, then UPDATE_SUCCESS. The first nonzero result
        // stops the loop and reports that frame number and code.
        for (int i = 1; i <= count; i++) {
            int ret = client.sendUpdateFrame(i, count, (byte[]) frames.get(i - 1));
            if (ret != 0) {
                LogUtils.e("sendUpdateFrame " + i + " ret " + ret);
                client.callbackHandler.obtainMessage(UPDATE_FAILED, i, ret, path).sendToTarget();
                return;
            }
            client.callbackHandler.obtainMessage(UPDATE_PROGRESS, i, count).sendToTarget();
        }
        client.callbackHandler.obtainMessage(UPDATE_SUCCESS, path).sendToTarget();
    }
}

/*
 * A fixed-capacity byte queue. AddData appends at the end, and ReadMultiData removes bytes from
 * the front and shifts the rest down. Every method locks the instance, so several threads can
 * share one queue.
 */
package com.cyrelio.sdk;

/**
 * 定长的先进先出字节缓冲，装不下的数据被丢弃
 */
public class DataTransfer {

    private final byte[] buffer;
    private int length;

    public DataTransfer(int capacity) {
        buffer = new byte[capacity];
    }

    public synchronized void AddData(byte[] data, int len) {
        // Only the free space is filled. For example, with capacity 10 holding 8 bytes, adding 5
        // copies 2 bytes and drops 3.
        int count = Math.min(len, buffer.length - length);
        System.arraycopy(data, 0, buffer, length, count);
        length += count;
    }

    public synchronized int GetDataLen() {
        return length;
    }

    /**
     * 取出最前面的 len 个字节
     *
     * @return 取出的字节数
     */
    public synchronized int ReadMultiData(byte[] data, int len) {
        int count = Math.min(len, length);
        System.arraycopy(buffer, 0, data, 0, count);
        System.arraycopy(buffer, count, buffer, 0, length - count);
        length -= count;
        return count;
    }
}

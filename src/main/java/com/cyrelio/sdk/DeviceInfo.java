/*
 * A plain holder for a reader's type, a result code and the device type, hardware and software
 * details that callers fill in.
 */
package com.cyrelio.sdk;

/**
 * 读卡器设备信息
 */
public class DeviceInfo {

    /**
     * 读卡器类型：1 蓝牙，3 OTG，4 串口，5 其它
     */
    public byte readerType;
    public int retCode;
    public String data;
    public String deviceType;
    public String hardwareVersion;
    public String softVersion;
    public byte[] id;

    public DeviceInfo(byte readerType) {
        this.readerType = readerType;
    }
}

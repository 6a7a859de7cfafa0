package com.cyrelio.sdk.union.Keys;

/**
 * 一种设备的 3DES 设备密钥（24 字节）
 */
public abstract class BaseKey {

	public abstract byte[] getKey();
}

/*
 * Key source for BtReadClient.lookupDeviceKey, where a null key makes readCard report an
 * unsupported device.
 */
package com.cyrelio.sdk.union.Keys;

/**
 * 按设备型号取设备密钥。本库不附带任何设备的密钥，所有型号都得到 null。
 */
public class KeyFactory {

	public BaseKey getKey(String deviceType) {
		return null;
	}
}

/*
 * Mutable holder for an SDK version's name, numeric code and detail text, set and read through
 * plain accessors with no checks.
 */
package com.cyrelio.sdk;

/**
 * SDK 版本信息
 */
public class VersionInfo {

    private String versionName;
    /**
     * Stays 0 until setVersionCode is called. The name and detail stay null until they are set.
     */
    private int versionCode;
    private String versionDetail;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionDetail() {
        return versionDetail;
    }

    public void setVersionDetail(String versionDetail) {
        this.versionDetail = versionDetail;
    }
}

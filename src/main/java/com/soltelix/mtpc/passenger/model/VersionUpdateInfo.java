package com.soltelix.mtpc.passenger.model;

/**
 * A newer version of the app (CheckVersion/IsUpdate).
 */
public class VersionUpdateInfo {

    /**
     * 下载地址
     */
    public String Url;

    /**
     * 更新说明
     */
    public String Description;

    /**
     * 版本号
     */
    public String Version;

}

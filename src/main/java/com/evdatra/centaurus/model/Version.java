/*
 * Describes an app release (app and OS type codes, download address, upgrade notes, version name
 * and sequence number), converts it to and from JSON with Gson, and supports Java serialization.
 */
package com.evdatra.centaurus.model;

import com.google.gson.Gson;
import com.evdatra.centaurus.util.TextUtility;

import java.io.Serializable;

public class Version implements Serializable {

	/**
	 * Fixed so Java-serialized copies stay readable while the field layout is unchanged; Gson
	 * skips it because it is static.
	 */
	private static final long serialVersionUID = -8358129929051467600L;

	private int appType; // App 分类
    
	private int osType; // 操作系统类型

    private String downloadURL; // 下载地址

    private String loadInfo; // 升级信息
    
    private String versionName;  // 版本号

    /**
     * versionSequ is the int ordering value while versionName is display text; nothing here keeps
     * the two in step.
     */
    private int versionSequ; // 版本序号

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public int getOsType() {
        return osType;
    }

    public void setOsType(int osType) {
        this.osType = osType;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public String getLoadInfo() {
        return loadInfo;
    }

    public void setLoadInfo(String loadInfo) {
        this.loadInfo = loadInfo;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
    
    public int getVersionSequ() {
        return versionSequ;
    }

    public void setVersionSequ(int versionSequ) {
        this.versionSequ = versionSequ;
    }
    
    
    /**
     * 通过JSON字符串生成Version实例
     *
     * @param versionJValue
     */
    public static Version getInstanceFromJSON(String versionJValue) {
        if (TextUtility.isEmpty(versionJValue)) {
            return null;
        }
        Gson gson = new Gson();
        // Unlike the lottery parser, no field is checked: missing JSON fields keep their defaults,
        // such as 0 for versionSequ, and malformed text makes Gson throw JsonSyntaxException.
        return gson.fromJson(versionJValue, Version.class);
    }
    
    /**
     * 将实例转为json字符串
     */
    public String toJSONString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

}

/*
 * Holds the app id, company id, version name, OAID and UUID in one process-wide instance.
 * getOaidHelper writes the OAID into it, and the ad-event tests compare each event's si against
 * its UUID. Every string field starts as "", so a read before its setter returns an empty string,
 * not null.
 */
package com.work.ad;

import android.content.Context;

/**
 * 缓存应用与设备信息：应用、公司编号，版本名称，OAID 与 UUID
 */
public class InfoBean {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final InfoBean instance = new InfoBean();

    private Context context;
    private String meta_appid = "";
    private String meta_companyid = "";
    private String versionName = "";
    private String oaid = "";
    private String uuid = "";

    public static InfoBean getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getMeta_appid() {
        return meta_appid;
    }

    public void setMeta_appid(String meta_appid) {
        this.meta_appid = meta_appid;
    }

    public String getMeta_companyid() {
        return meta_companyid;
    }

    public void setMeta_companyid(String meta_companyid) {
        this.meta_companyid = meta_companyid;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getOaid() {
        return oaid;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}

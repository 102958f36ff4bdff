/*
 * Read-only holder for one market app's identity and download fields; it has only getters, with no
 * setters or constructor arguments.
 */
package com.dalsaria.flames.provider.dal.net.http.entity.market;

import java.io.Serializable;

/**
 * 市场应用 (type "4" 的消息跳转到它), 带它的下载字段
 */
public class DalsariaMarket implements Serializable {

    private String appid;
    private String icon;
    private String baoming;
    private String downurl;
    /**
     * Boxed Long and Integer: null when the value is absent, so callers that unbox must check
     * first.
     */
    private Long size;
    private String version;
    private Integer vcode;

    public String getAppid() {
        return appid;
    }

    public String getIcon() {
        return icon;
    }

    public String getBaoming() {
        return baoming;
    }

    public String getDownurl() {
        return downurl;
    }

    public Long getSize() {
        return size;
    }

    public String getVersion() {
        return version;
    }

    public Integer getVcode() {
        return vcode;
    }
}

/*
 * One message with display fields, a pair of local read and save flags and, for app messages,
 * download fields. All fields are read-only except isRead and isSave. getAppid substitutes a
 * caller default when appid is null or empty. MessageSaver uses this to turn a missing id into "0"
 * before parsing it.
 */
package com.dalsaria.flames.provider.dal.net.http.entity.message;

import com.dalsaria.flames.provider.dal.util.TextUtil;

import java.io.Serializable;

/**
 * 一条消息; type 为 "7" 时是应用消息, 带应用的下载字段
 */
public class MessageData implements Serializable {

    private String openid;
    private String type;
    private String title;
    private String details;
    private String pic;
    private String litpic;
    private String baoming;
    private String typeId;
    private String appid;
    /**
     * A string rather than a boolean; this field and isSave are the only ones with setters.
     */
    private String isRead;
    /**
     * MessageSaver.saveMessage sets this to true before the history write finishes.
     */
    private boolean isSave;

    // 应用消息的下载字段
    private String downurl;
    /**
     * Boxed types may be null when the message carries no download data.
     */
    private Long size;
    private String version;
    private Integer vcode;

    public String getOpenid() {
        return openid;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public String getPic() {
        return pic;
    }

    public String getLitpic() {
        return litpic;
    }

    public String getBaoming() {
        return baoming;
    }

    public String getTypeId() {
        return typeId;
    }

    /**
     * appid 为空时返回 defaultValue
     */
    public String getAppid(String defaultValue) {
        // Example: with default "0", an appid of null or "" gives "0", and "12" gives "12".
        return TextUtil.isEmpty(appid) ? defaultValue : appid;
    }

    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    public boolean getIsSave() {
        return isSave;
    }

    public void setIsSave(boolean isSave) {
        this.isSave = isSave;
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

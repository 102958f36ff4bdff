/*
 * Read-message record holding only an id; DownloadDb stores it as JSON keyed by that id.
 */
package com.dalsaria.flames.provider.dal.db.model;

/** 已读消息的记录，id为消息的openid */
public class MessageHistory {

    private String id;

    public MessageHistory(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

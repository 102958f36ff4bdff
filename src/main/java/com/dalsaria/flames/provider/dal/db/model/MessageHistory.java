package com.dalsaria.flames.provider.dal.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 已读消息记录, id 为消息的 openid
 */
@DatabaseTable(tableName = "message_history")
public class MessageHistory {

    @DatabaseField(id = true)
    private String id;

    MessageHistory() {
    }

    public MessageHistory(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

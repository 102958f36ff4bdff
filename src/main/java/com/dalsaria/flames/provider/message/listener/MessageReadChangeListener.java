/*
 * Callback told when a message's read state changes, with the new state and message.
 */
package com.dalsaria.flames.provider.message.listener;

import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;

/**
 * 消息已读状态变化的监听
 */
public interface MessageReadChangeListener {
    void onReadChange(boolean isRead, MessageData messageData);
}

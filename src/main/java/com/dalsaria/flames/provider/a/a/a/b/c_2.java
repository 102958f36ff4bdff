package com.dalsaria.flames.provider.a.a.a.b;

import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;

/**
 * 消息已读状态变化的监听
 */
public interface c_2 {
    void a(boolean isRead, MessageData messageData);
}

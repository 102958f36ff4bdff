package com.dalsaria.flames.provider.message.repository;

import c.a.i_2;

import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;

public interface MessageRepository {
    i_2<ALLMessagePageData> loadLocalMessages();
    i_2<MessageHistory> saveMessageHistory(MessageHistory messageHistory);
}

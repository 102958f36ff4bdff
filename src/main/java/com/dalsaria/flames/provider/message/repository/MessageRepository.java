/*
 * Declares reading the cached message page and recording a message history entry, each exposed as
 * an Observable.
 */
package com.dalsaria.flames.provider.message.repository;

import io.reactivex.Observable;

import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;

public interface MessageRepository {
    Observable<ALLMessagePageData> loadLocalMessages();
    Observable<MessageHistory> saveMessageHistory(MessageHistory messageHistory);
}

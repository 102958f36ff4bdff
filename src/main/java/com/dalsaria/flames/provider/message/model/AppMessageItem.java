/*
 * Pairs a message with the download state of the app it refers to, so one object carries both; it
 * is Serializable, so serializing it also requires both referenced objects to be serializable.
 */
package com.dalsaria.flames.provider.message.model;

import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.app.model.AppDownloadState;

import java.io.Serializable;

public class AppMessageItem implements Serializable {
    private MessageData messageData;
    private AppDownloadState appDownloadComb;

    /**
     * Stores both references as given, without copying them.
     */
    public AppMessageItem(MessageData messageData, AppDownloadState appDownloadComb) {
        this.messageData = messageData;
        this.appDownloadComb = appDownloadComb;
    }

    public MessageData getMessageData() {
        return messageData;
    }

    public void setMessageData(MessageData messageData) {
        this.messageData = messageData;
    }

    public AppDownloadState getAppDownloadComb() {
        return appDownloadComb;
    }

    public void setAppDownloadComb(AppDownloadState appDownloadComb) {
        this.appDownloadComb = appDownloadComb;
    }
}

/*
 * Serializable wrapper around a single message id, fixed at construction.
 */
package com.dalsaria.flames.provider.download.control.message;

import java.io.Serializable;

public class DownloadMessage implements Serializable {

    private final String messageId;

    public DownloadMessage(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

}

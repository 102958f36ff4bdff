/*
 * Declares what the message detail screen must provide: a context, plus callbacks for a loaded
 * message page and for the outcome of saving a message as read. It also inherits the switch-button
 * and item listeners, so one object handles all of them.
 */
package com.dalsaria.flames.ui.detail;

import android.content.Context;

import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.ui.detail.view.LastAndNextView;
import com.dalsaria.flames.ui.detail.view.MessageDetailItemView;

public interface MessageDetailContract {

    interface Viewer extends LastAndNextView.OnSwitchListener, MessageDetailItemView.OnItemListener {
        Context getContext();

        void onMessagePageLoaded(ALLMessagePageData allMessagePageData);

        /**
         * read is true when the history write succeeded and false when it failed.
         */
        void onMessageSaveResult(MessageData data, boolean read);
    }
}

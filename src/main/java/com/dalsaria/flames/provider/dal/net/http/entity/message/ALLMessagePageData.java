/*
 * One page of messages plus an optional market app, handed whole to MessagePageCallback or to the
 * detail viewer after loading.
 */
package com.dalsaria.flames.provider.dal.net.http.entity.message;

import com.dalsaria.flames.provider.dal.net.http.entity.market.DalsariaMarket;

import java.io.Serializable;
import java.util.List;

/**
 * 消息服务器返回的一页: 消息列表和市场应用
 */
public class ALLMessagePageData implements Serializable {

    private List<MessageData> messageList;
    private DalsariaMarket dalsariaMarket;

    public List<MessageData> getMessageList() {
        return messageList;
    }

    /**
     * Replaces the list reference; the market app has no setter.
     */
    public void setMessageList(List<MessageData> messageList) {
        this.messageList = messageList;
    }

    public DalsariaMarket getDalsariaMarket() {
        return dalsariaMarket;
    }
}

/*
 * Single-method callback that receives a loaded page of messages and market data.
 */
package com.dalsaria.flames.provider.message.listener;

import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;

/**
 * 消息页数据的接收者
 */
public interface MessagePageCallback {
    void onMessagePage(ALLMessagePageData allMessagePageData);
}

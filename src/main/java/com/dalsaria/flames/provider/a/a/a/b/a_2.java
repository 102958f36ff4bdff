package com.dalsaria.flames.provider.a.a.a.b;

import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;

/**
 * 消息页数据的接收者
 */
public interface a_2 {
    void a(ALLMessagePageData allMessagePageData);
}

package com.dalsaria.flames.provider.message.repository;

import c.a.i_2;

import com.dalsaria.flames.provider.dal.net.http.entity.BaseResponse;

import java.util.Map;

public interface MessageStatRepository {
    i_2<BaseResponse> reportMessageStat(String msgid, String msgtype, String appid, String type);
    i_2<BaseResponse> reportErrors(Map<String, String> bodyMap);
}

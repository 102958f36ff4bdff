/*
 * Declares reporting message statistics and error maps to the server, each returning an Observable
 * of the server's BaseResponse.
 */
package com.dalsaria.flames.provider.message.repository;

import io.reactivex.Observable;

import com.dalsaria.flames.provider.dal.net.http.entity.BaseResponse;

import java.util.Map;

public interface MessageStatRepository {
    Observable<BaseResponse> reportMessageStat(String msgid, String msgtype, String appid, String type);
    Observable<BaseResponse> reportErrors(Map<String, String> bodyMap);
}

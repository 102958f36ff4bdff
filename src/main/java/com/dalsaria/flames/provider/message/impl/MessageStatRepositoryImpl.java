/*
 * Reports message statistics and errors to stat endpoints. Each call merges its fields with
 * addCommonParams and sends them through HttpClient.getAsync, which posts them on a thread it
 * starts itself. The resulting Observable emits the parsed BaseResponse.
 */
package com.dalsaria.flames.provider.message.impl;

import com.dalsaria.flames.provider.dal.net.http.entity.BaseResponse;
import com.dalsaria.flames.provider.config.DownloadController;
import com.dalsaria.flames.provider.message.repository.MessageStatRepository;
import com.dalsaria.flames.provider.http.HttpClient;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class MessageStatRepositoryImpl implements MessageStatRepository {
    @Override
    public Observable<BaseResponse> reportMessageStat(String msgid, String msgtype, String appid, String type){

        Map<String, String> params = new HashMap<>();

        params.put("msgid", msgid);
        params.put("msgtype", msgtype);
        params.put("appid", appid);
        params.put("type", type);
        // dbid carries the channel; addCommonParams then stores the app id under "chanel".
        params.put("dbid", DownloadController.getInstance().getChannel());

        // Common fields are added last and would overwrite caller keys with the same name; the
        // five keys set here don't clash with them.
        HttpClient.addCommonParams(DownloadController.getInstance().getContext(), DownloadController.getInstance().getAppId(), params);

        String url = "http://sm.stats.example/mdata/msgtj";
        // subscribeOn(io) only governs starting getAsync's thread; the request itself runs on that
        // thread.
        return HttpClient.getAsync(url, params, BaseResponse.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation());
    }

    @Override
    public Observable<BaseResponse> reportErrors(Map<String, String> mapBody){

        if(mapBody == null){
            mapBody = new HashMap<>();
        }
        HttpClient.addCommonParams(DownloadController.getInstance().getContext(), DownloadController.getInstance().getAppId(),
                mapBody);

        String url = "http://sm.stats.example/mdata/errtj";
        return HttpClient.getAsync(url, mapBody, BaseResponse.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation());
    }
}

/*
 * Supplies the message page from the server or from a local cache. fetchMessages stores the raw
 * server response as JSON in preferences before filtering, so the cache holds the unfiltered list;
 * loadLocalMessages parses it back, and filterMessages runs again on that path. filterMessages
 * drops app-type messages whose package is installed and sets read flags from the histories that
 * saveMessageHistory writes to DownloadDb.
 */
package com.dalsaria.flames.provider.message.impl;

import com.dalsaria.flames.phrike.db.DownloadDb;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.dal.util.AppStatusUtil;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.dalsaria.flames.provider.dal.util.collection.CollectionUtil;
import com.dalsaria.flames.provider.config.DownloadController;
import com.dalsaria.flames.provider.message.repository.MessageRepository;
import com.dalsaria.flames.provider.http.HttpClient;
import com.dalsaria.flames.ui.util.PreferenceUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class MessageRepositoryImpl implements MessageRepository {

    /**
     * Preference key written by fetchMessages and read by loadLocalMessages.
     */
    private static final String PREFERENCE_ALL_MESSAGE_KEY = "all_message";
    /**
     * Compared against MessageData.getType to pick out app messages.
     */
    private static final String APP_TYPE = "7";
    private static final String READ_YES_STATUS = "read_yes";
    private static final String READ_NO_STATUS = "read_no";

    /**
     * The request and both doOnNext steps run on the io thread, in order: cache first, then
     * filter. Downstream work runs on the computation scheduler.
     */
    public Observable<ALLMessagePageData> fetchMessages(){

        String url = "http://apinew.message.example/v9/mlst";
        Map<String, String> params = new HashMap<>();
        HttpClient.addCommonParams(DownloadController.getInstance().getContext(), DownloadController.getInstance().getAppId(), params);

        return HttpClient.get(url, params, ALLMessagePageData.class)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<ALLMessagePageData>() {
                    @Override
                    public void accept(ALLMessagePageData allMessagePageData) {
                        Gson gson = new GsonBuilder().create();
                        String str = gson.toJson(allMessagePageData);
                        PreferenceUtil.put(DownloadController.getInstance().getContext(), PREFERENCE_ALL_MESSAGE_KEY, str);
                    }
                })

                .doOnNext(new Consumer<ALLMessagePageData>() {
                    @Override
                    public void accept(ALLMessagePageData allMessagePageData) {
                        filterMessages(allMessagePageData);
                    }
                })
                .observeOn(Schedulers.computation());

    }

    @Override
    public Observable<MessageHistory> saveMessageHistory(final MessageHistory messageHistory){
        // The database write happens on the io scheduler only when subscribed; afterwards the same
        // object is emitted.
        return Observable.just(messageHistory)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<MessageHistory>() {
                    @Override
                    public void accept(MessageHistory messageHistory) {
                        DownloadDb.getInstance().saveMessageHistory(messageHistory);
                    }
                });
    }


    @Override
    public Observable<ALLMessagePageData> loadLocalMessages(){
        // The flatMap over a dummy item delays the preference read until subscription, so each
        // subscription reads the current cache.
        return Observable.just("")
                .flatMap(new Function<String, Observable<ALLMessagePageData>>() {

                    @Override
                    public Observable<ALLMessagePageData> apply(String s) {
                        // The default is "", so a missing key is treated the same as an empty one.
                        String str = (String)PreferenceUtil.get(DownloadController.getInstance().getContext(), PREFERENCE_ALL_MESSAGE_KEY, "");
                        if(!TextUtil.isEmpty(str)){
                            Gson gson = new Gson();
                            ALLMessagePageData allMessagePageData = gson.fromJson(str, ALLMessagePageData.class);
                            return Observable.just(allMessagePageData);
                        }
                        // 没有存储的消息时不发出消息页
                        return Observable.empty();
                    }
                })
                .doOnNext(new Consumer<ALLMessagePageData>() {
                    @Override
                    public void accept(ALLMessagePageData allMessagePageData) {
                        filterMessages(allMessagePageData);
                    }
                })
                .subscribeOn(Schedulers.computation());

    }

    // message 过滤
    private void filterMessages(ALLMessagePageData allMessagePageData){
        // Mutates the page in place. A null or empty message list leaves the page unchanged;
        // otherwise the page gets a new list with the same order and without the dropped entries.
        List<MessageHistory> messageHistories = DownloadDb.getInstance().getMessageHistories();
        List<MessageData> messageList = allMessagePageData.getMessageList();

        if(!CollectionUtil.isEmpty(messageList)){
            Map<String, MessageHistory> messageHistoryMap = new HashMap<>();

            if(!CollectionUtil.isEmpty(messageHistories)){
                for(Iterator<MessageHistory> iterator = messageHistories.iterator(); iterator.hasNext();){
                    MessageHistory messageHistory = iterator.next();
                    // Histories are keyed by getId; a duplicate id keeps the last entry, which
                    // only matters for the null check below.
                    messageHistoryMap.put(messageHistory.getId(), messageHistory);
                }
            }
            List<MessageData> filteredMessages = new ArrayList<>();

            for(Iterator<MessageData> iterator = messageList.iterator(); iterator.hasNext();){
                MessageData messageData = iterator.next();

                // 已安装的应用消息就不要显示了
                if(TextUtil.isEquals(messageData.getType(), APP_TYPE)){
                    if(AppStatusUtil.isAppInstalled(messageData.getBaoming())){
                        continue;
                    }
                }

                // 已读未读
                if(messageHistoryMap.get(messageData.getOpenid()) != null){
                    messageData.setIsRead(READ_YES_STATUS);
                }

                // app 消息都是未读
                if(TextUtil.isEquals(messageData.getType(), APP_TYPE)){
                    // This runs after the history check, so an app message that has a history
                    // entry goes from read_yes back to read_no.
                    messageData.setIsRead(READ_NO_STATUS);
                }

                filteredMessages.add(messageData);
            }

            allMessagePageData.setMessageList(filteredMessages);
        }
    }
}

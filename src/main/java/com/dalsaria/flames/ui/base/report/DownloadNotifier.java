/*
 * Sends statistics reports through one MessageStatRepositoryImpl and ignores their results.
 * notifyMessage reports a message event with openid, type, appid and the notice type's numeric
 * code. notifyApp builds a map from a download entry plus message text and sends it as an error
 * report. preloadHost stands apart: it makes a HEAD request to a host's root path.
 */
package com.dalsaria.flames.ui.base.report;

import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.provider.dal.net.http.entity.BaseResponse;
import com.dalsaria.flames.provider.message.impl.MessageStatRepositoryImpl;
import com.dalsaria.flames.provider.support.rx.observer.ObserverAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 统计上报: 消息的显示/下载/安装 (msgtj) 和下载安装过程的错误与结果 (errtj)
 */
public class DownloadNotifier {

    private static final DownloadNotifier INSTANCE = new DownloadNotifier();

    private final MessageStatRepositoryImpl statRepository = new MessageStatRepositoryImpl();

    public static DownloadNotifier getInstance() {
        return INSTANCE;
    }

    public void notifyMessage(String msgType, String openid, String appid, DownloadNoticeType noticeType) {
        // Argument order differs from this method's: openid comes first, then msgType, and the
        // notice code is sent as its decimal string.
        statRepository.reportMessageStat(openid, msgType, appid, String.valueOf(noticeType.code))
                .subscribe(new ObserverAdapter<BaseResponse>());
    }

    public void notifyApp(DownloadEntry entry, String msg, String detail, DownloadNoticeType noticeType) {
        Map<String, String> body = new HashMap<>();
        // Only url1 is sent as url; the other urls are left out. progress and type are turned into
        // strings, so progress 0.5 is sent as "0.5", and msg and detail go in as given, null
        // included.
        body.put("appid", entry.id);
        body.put("baoming", entry.packName);
        body.put("url", entry.url1);
        body.put("progress", String.valueOf(entry.progress));
        body.put("type", String.valueOf(noticeType.code));
        body.put("msg", msg);
        body.put("detail", detail);
        statRepository.reportErrors(body).subscribe(new ObserverAdapter<BaseResponse>());
    }

    /**
     * 预先连上主机, 之后的请求可复用连接
     */
    public static void preloadHost(String host) throws IOException {
        // Plain http to the root path; getResponseCode is what sends the request, each of connect
        // and read may wait up to 10 seconds, and failures surface as IOException to the caller.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + "/").openConnection();
        conn.setRequestMethod("HEAD");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.getResponseCode();
    }
}

/*
 * Wraps HttpURLConnection calls in RxJava Observables that each emit one response object parsed by
 * Gson. request picks buildGetConnection, which appends params to the URL as a query, or
 * buildPostConnection, which writes them as a url-encoded body; it then reads the body line by
 * line and emits the result of parseJson. getAsync takes a different route: it hands its emitter
 * to postAsync, which posts url-encoded params on a thread it starts itself and feeds the same
 * parse step. Any status other than 200, and any exception, reaches the subscriber through
 * onError. addCommonParams fills a caller's map with app and device fields before one of these
 * calls is made.
 */
package com.dalsaria.flames.provider.http;

import android.content.Context;
import android.net.Uri;

import com.dalsaria.flames.provider.dal.util.LogUtils;
import com.dalsaria.flames.ui.util.DeviceInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class HttpClient {

    /**
     * Log tag used for the request URL and the raw response text.
     */
    private static final String TAG = "flames_debug";
    /**
     * Internal selectors matched in request's switch; any other string falls through to the GET
     * branch.
     */
    private static final String HTTP_GET = "method_get";
    private static final String HTTP_POST = "method_post";

    /**
     * Returns a cold Observable: nothing is sent until subscription, and each new subscription
     * sends a new request.
     */
    public static <T> Observable<T> get(String urlStr, Map<String, String> params, Class<T> clazz) {
        return request(HTTP_GET, urlStr, params, clazz);
    }

    /**
     * On subscribe this only starts postAsync's thread and returns, so the request is a POST that
     * runs off the subscribeOn scheduler, and results arrive later on that thread.
     */
    public static <T> Observable<T> getAsync(String urlStr, Map<String, String> params, Class<T> clazz) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> e) throws Exception {
                postAsync(urlStr, params, e, clazz);
            }
        });
    }

    public static <T> Observable<T> request(String httpMethod, String urlStr, Map<String, String> params, Class<T> clazz) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> e) throws Exception {
                HttpURLConnection conn = null;
                BufferedReader reader = null;

                // readLine drops line terminators, so a multi-line body is joined without newlines
                // before parsing; this does not change the meaning of JSON.
                String rest = "";
                try {
                    // HTTP_GET shares its case with default, so an unknown method string still
                    // builds a GET connection.
                    switch (httpMethod) {
                        case HTTP_GET:
                        default:
                            conn = buildGetConnection(urlStr, params);
                            break;
                        case HTTP_POST:
                            conn = buildPostConnection(urlStr, params);
                            break;
                    }

                    // getResponseCode blocks until the response headers arrive; only exactly 200
                    // counts as success, so 201 or 204 take the error branch.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        reader = new BufferedReader(new InputStreamReader(conn
                                .getInputStream()));
                        String tempLine = null;
                        while ((tempLine = reader.readLine()) != null) {
                            rest += tempLine;
                        }

                        // Skips emitting if the subscriber disposed while the request was in
                        // flight.
                        if (!e.isDisposed()) {
                            LogUtils.d(TAG, "result = " + rest);
                            e.onNext(parseJson(rest, clazz));
                            e.onComplete();
                        }
                    } else {
                        if (!e.isDisposed()) {
                            e.onError(new Exception("ResponseCode:" + conn.getResponseCode()));
                            e.onComplete();
                        }
                    }
                } catch (Exception _e) {
                    _e.printStackTrace();

                    if (!e.isDisposed()) {
                        e.onError(_e);
                    }
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException _e) {
                            _e.printStackTrace();
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Builds the body as key=value pairs joined by "&", in the map's iteration order; e.g. {a="1",
     * b="x y"} becomes "a=1&b=x+y", because URLEncoder encodes a space as "+". A null map throws
     * inside the try and goes to onError. A null emitter is allowed: the request still runs and
     * its result is dropped.
     */
    public static <T> void postAsync(String urlStr, Map<String, String> params, ObservableEmitter<T> e, Class<T> clazz) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OutputStream out = null;
                HttpURLConnection conn = null;
                InputStream in = null;
                InputStreamReader in_reader = null;
                try {
                    String postJSON = "";
                    // Empty before the first pair and "&" afterwards, so the body never starts or
                    // ends with "&".
                    String separator = "";
                    for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, String> entry = it.next();
                        // String.valueOf turns a null value into the text "null", which is then
                        // sent as that literal.
                        postJSON += separator + entry.getKey() + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");
                        separator = "&";
                    }

                    URL url = new URL(urlStr);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    //Socket连接超时设置为20秒
                    conn.setConnectTimeout(20 * 1000);
                    conn.setReadTimeout(20 * 1000);

                    // The body must be written before getResponseCode, which sends the request and
                    // waits for the reply.
                    out = conn.getOutputStream();
                    out.write(postJSON.getBytes());
                    out.flush();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        in = conn.getInputStream();
                        in_reader = new InputStreamReader(in, "UTF-8");
                        StringWriter writer = new StringWriter();
                        char[] buffer = new char[1024 * 1];
                        int n = 0;
                        // read returns -1 at end of stream, which ends the loop; each chunk is
                        // copied into the writer.
                        while ((n = in_reader.read(buffer)) > 0) {
                            writer.write(buffer, 0, n);
                            Thread.sleep(10);
                        }
                        String result = writer.getBuffer().toString();

                        if (e != null) {
                            e.onNext(parseJson(result, clazz));
                            e.onComplete();
                        }
                    } else {
                        if (e != null) {
                            e.onError(new Exception("ResponseCode:" + conn.getResponseCode()));
                        }
                    }
                    // Reached only when no exception occurred; the finally block closes the
                    // streams on every path.
                    conn.disconnect();
                } catch (Exception _e) {
                    if (e != null) {
                        e.onError(_e);
                    }
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException _e) {
                        _e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    private static HttpURLConnection buildGetConnection(String urlStr, Map<String, String> params) throws IOException {

        if (params != null) {
            Uri.Builder builder = Uri.parse(urlStr).buildUpon();

            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }

            urlStr = builder.build().toString();
        }

        LogUtils.d(TAG, "url = " + urlStr);

        URL url = new URL(urlStr);
        URLConnection connection = url.openConnection();
        connection.setRequestProperty("connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.connect();

        return (HttpURLConnection) connection;
    }

    /**
     * Null values become an empty value ("k="). The body is written and its stream closed before
     * returning, so the caller's getResponseCode reads the reply to this body.
     */
    private static HttpURLConnection buildPostConnection(String urlStr, Map<String, String> params) throws IOException {

        StringBuilder sb = new StringBuilder("");
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(entry.getKey())
                        .append("=")
                        .append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "utf-8"))
                        .append("&");
            }
        }

        // 去掉最后一个"&"
        String param = sb.toString();
        // An empty builder stays "" and is sent as an empty body; any non-empty string ends with
        // "&", which is cut off, e.g. "a=1&b=2&" becomes "a=1&b=2".
        if (param.length() > 1) {
            param = param.substring(0, param.length() - 1);
        }

        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("connection", "Keep-Alive");
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.connect();

        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        out.write((param).getBytes());
        out.flush();
        out.close();

        return connection;
    }

    /**
     * Creates a new Gson for each call and binds the result to clazz; a lenient reader also
     * accepts input that strict JSON rejects, such as unquoted names or single-quoted strings.
     */
    private static <T> T parseJson(String result, Class<T> clazz) {
        // 以宽松模式解析返回的数据
        JsonReader reader = new JsonReader(new StringReader(result));
        reader.setLenient(true);
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(reader, clazz);
    }

    /**
     * Mutates the caller's map in place and overwrites any existing entries with these keys; vcode
     * is stored as text, and spaces are removed from model, e.g. "Pixel 4" becomes "Pixel4". An
     * exception stops the filling, and the entries already put stay in the map.
     */
    public static void addCommonParams(Context context, String appId, Map<String, String> params) {
        try {
            params.put("packagename", context.getPackageName());
            params.put("trans", "0");
            params.put("brand", DeviceInfo.getBrand());
            params.put("chanel", appId);
            params.put("sdkinfo", DeviceInfo.getSdkInfo());
            params.put("vname", DeviceInfo.getVersionName(context));
            params.put("vcode", "" + DeviceInfo.getVersionCode(context));
            params.put("model", DeviceInfo.getModel().replace(" ", ""));
        } catch (Exception e) {

        }
    }
}

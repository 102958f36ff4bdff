/*
 * Receives an asynchronous result; TextFetcher passes a String or null.
 */
package com.tv.videoapps.download;

public interface ResultCallback {
    public void onResult(Object result);
}

/*
 * Holds one process-wide IOExceptionListener slot, created eagerly; setListener replaces any
 * earlier listener, and getListenr returns null until one is set.
 */
package com.bridelor.downloader.notify;

public class IOExceptionListenManager {
    private static final IOExceptionListenManager mInstance = new IOExceptionListenManager();
    private IOExceptionListener listener;

    public static IOExceptionListenManager getInstance() {
        return mInstance;
    }

    public IOExceptionListener getListenr() {
        return listener;
    }

    public void setListener(IOExceptionListener listener) {
        this.listener = listener;
    }
}

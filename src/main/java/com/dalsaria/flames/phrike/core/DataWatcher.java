/*
 * Base for observers of EntryNotifier: update passes only DownloadEntry payloads to onUpdate and
 * ignores any other notification data, null included.
 */
package com.dalsaria.flames.phrike.core;

import com.dalsaria.flames.phrike.entity.DownloadEntry;

import java.util.Observable;
import java.util.Observer;

/** EntryNotifier的观察者，每次下载项变化时回调onUpdate */
public abstract class DataWatcher implements Observer {

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof DownloadEntry) {
            onUpdate((DownloadEntry) data);
        }
    }

    public abstract void onUpdate(DownloadEntry entry);
}

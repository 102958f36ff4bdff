/*
 * A process-wide store of in-memory download entries keyed by id. It is also a
 * java.util.Observable that pushes each changed entry to observers such as DataWatcher.
 * getEntryStore hands out the same map live, and DownloadTask puts into it directly. Removing an
 * entry also deletes its stored record through DownloadDb.
 */
package com.dalsaria.flames.phrike.core;

import com.dalsaria.flames.phrike.contract.PhrikeListener;
import com.dalsaria.flames.phrike.db.DownloadDb;
import com.dalsaria.flames.phrike.entity.DownloadEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

/** 保存内存中的下载项，并把每次变化通知给观察者 */
public class EntryNotifier extends Observable {

    private static EntryNotifier instance;

    /**
     * Insertion-ordered, so getAllEntries lists entries in the order they were first added;
     * putting an existing id keeps its place.
     */
    private final Map<String, DownloadEntry> entryStore = new LinkedHashMap<String, DownloadEntry>();

    private PhrikeListener listener;

    private EntryNotifier() {
    }

    public static synchronized EntryNotifier getInstance() {
        if (instance == null) {
            instance = new EntryNotifier();
        }
        return instance;
    }

    public void setListener(PhrikeListener listener) {
        this.listener = listener;
    }

    public PhrikeListener getListener() {
        return listener;
    }

    public void putEntry(String id, DownloadEntry entry) {
        entryStore.put(id, entry);
    }

    public void notifyEntry(DownloadEntry entry) {
        entryStore.put(entry.id, entry);
        // notifyObservers does nothing unless the changed flag is set, so setChanged must come
        // first; the flag is cleared after delivery.
        setChanged();
        notifyObservers(entry);
    }

    public void saveEntry(DownloadEntry entry) {
        DownloadDb.getInstance().save(entry);
    }

    public void removeEntry(String id) {
        entryStore.remove(id);
        DownloadDb.getInstance().delete(id);
    }

    public ArrayList<DownloadEntry> getAllEntries() {
        // Returns a copy, so changes to the returned list never touch the store.
        return new ArrayList<DownloadEntry>(entryStore.values());
    }

    public Map<String, DownloadEntry> getEntryStore() {
        return entryStore;
    }
}

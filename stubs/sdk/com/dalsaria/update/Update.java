/*
 * Stand-in for the update SDK (no update server here): a check reports no update, so nothing shows.
 */
package com.dalsaria.update;

import android.content.Context;

public class Update {
    public Update(Context context, String appKey) {
    }

    public void setChannel(String channel) {
    }

    public void startUpdate(boolean showNoUpdate) {
    }
}

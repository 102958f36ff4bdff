/*
 * Stand-in for the ad SDK's ad container (no ad server here): see DalsariaAdManager.
 */
package com.dalsaria.euthenia.ui;

import com.dalsaria.euthenia.manager.OnAdDisplayListener;

public interface IAdContainer {
    void setOnAdDisplayListener(OnAdDisplayListener listener);

    void open(boolean flag);
}

/*
 * Stand-in for the ad SDK's listener adapter: every callback does nothing.
 */
package com.dalsaria.euthenia.manager;

public class OnAdDisplayListenerAdapter implements OnAdDisplayListener {
    public void onFetch() {
    }

    public void onDisplaying() {
    }

    public void onFailed(Throwable throwable) {
    }

    public void onFinished() {
    }

    public void onClosed() {
    }

    public void onTerminated() {
    }

    public void onSkipped() {
    }

    public void onTriggered() {
    }
}

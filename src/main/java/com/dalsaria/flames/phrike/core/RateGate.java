/*
 * Lets callers through at most once per 100 milliseconds, using one lazily created shared instance
 * whose synchronized check records each permitted call's time.
 */
package com.dalsaria.flames.phrike.core;

public class RateGate {
    private static RateGate instance = null;

    private long lastTick = 0L;
    private long intervalMillis = 100L;

    private RateGate(){
    }

    public static synchronized RateGate getInstance(){
        if(instance == null){
            instance = new RateGate();
        }
        return  instance;
    }

    public synchronized boolean allow(){
        long now = System.currentTimeMillis();
        // The first call passes because lastTick starts at 0; after a pass at 1000, a call at 1050
        // is refused.
        if(now - lastTick >= intervalMillis){
            lastTick = now;
            return true;
        }
        return false;
    }
}

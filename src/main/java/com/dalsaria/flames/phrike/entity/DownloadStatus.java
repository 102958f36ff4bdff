/*
 * Lifecycle states of a download entry; idle is the default and the reset value.
 */
package com.dalsaria.flames.phrike.entity;

public enum DownloadStatus {
    idle, waiting, start, connecting, downloading, pauseding, paused, resumed, cancelled, completed, error
}

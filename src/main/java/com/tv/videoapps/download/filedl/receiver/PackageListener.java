package com.tv.videoapps.download.filedl.receiver;

/** 
 * 包变化监听接口
 */
public interface PackageListener {
}

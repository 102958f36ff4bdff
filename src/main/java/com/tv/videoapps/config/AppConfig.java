package com.tv.videoapps.config;

/**
 * 全局配置，MainActivity 启动时设置
 */
public class AppConfig {
	/** 下载和图片缓存目录 */
	public static String cacheDir;
	/** 外部存储已挂载 */
	public static boolean externalStorageMounted;
	/** 外部存储可写 */
	public static boolean externalStorageWritable;
	/** 可以静默安装 */
	public static boolean silentInstallAllowed;
}

package com.dalsaria.flames.ui.setup;

/**
 * UI 库初始化
 */
public class UiBootstrap {

    /**
     * 图片加载器和偏好存储在首次使用时创建, 这里无需再做准备
     */
    public static void init() {
    }
}

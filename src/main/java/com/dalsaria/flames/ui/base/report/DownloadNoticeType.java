package com.dalsaria.flames.ui.base.report;

/**
 * 上报类型, code 为统计上报的 type
 */
public enum DownloadNoticeType {

    DOWNLOAD(1),             //消息应用开始下载
    SHOW(2),                 //消息显示
    INSTALL(3),              //消息应用安装完成
    JUMP_DETAIL(4),          //跳转市场详情
    DOWN_START(5),           //下载开始
    DOWN_ERROR(6),           //下载出错
    DOWN_SUCCEED(7),         //下载完成
    DOWN_INSTALL_FAILED(8),  //安装失败
    DOWN_INSTALL_SUCCEED(9); //安装成功

    final int code;

    DownloadNoticeType(int code) {
        this.code = code;
    }
}

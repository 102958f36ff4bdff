package com.dalsaria.flames.provider.download.control.event;

/**
 * 业务状态值码表
 */
public enum CarpoEventResultType {


    SUCCESS(0),//成功
    FAILURE(1),//失败
    CANCEL(2),//取消
    WAITING(3),//等待中
    START(4),//应用开始安装
    UNKNOW(-1);


    /**
     * Codes follow declaration order, except UNKNOW, which uses -1.
     */
    int code;

    CarpoEventResultType(int i) {
        code = i;
    }


}

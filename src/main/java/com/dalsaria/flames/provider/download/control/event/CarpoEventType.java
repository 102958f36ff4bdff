/*
 * Kinds of package change a CarpoEvent reports, each with an integer code.
 */
package com.dalsaria.flames.provider.download.control.event;

public enum CarpoEventType {

    INSTALL(0), //安装
    UNINSTALL(1),//卸载
    UPDATE(2),//更新
    UNKNOW(-1);

    int code;

    CarpoEventType(int i) {
        code = i;
    }
}

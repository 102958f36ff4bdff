/*
 * Serializable record of one package change posted on the EventBus: the package name, what
 * happened and the outcome, plus an optional error message. PackageChangeReceiver builds these
 * with a SUCCESS result for install, update and uninstall. All fields stay changeable through
 * setters.
 */
package com.dalsaria.flames.provider.download.control.event;

import java.io.Serializable;

public class CarpoEvent implements Serializable {

    /**
     * 安装、卸载、更新
     */
    private CarpoEventType carpoEventType;

    /**
     * 成功、失败、取消、等待中
     */
    private CarpoEventResultType carpoEventResultType;

    /**
     * Taken from the scheme-specific part of the broadcast's package URI when built by
     * PackageChangeReceiver.
     */
    private String packageName;

    /**
     * 错误信息
     */
    private String errMsg;


    /**
     * Leaves errMsg null; the four-argument form carries a failure reason.
     */
    public CarpoEvent(String packageName, CarpoEventType carpoEventType, CarpoEventResultType carpoEventResultType) {
        this.packageName = packageName;
        this.carpoEventType = carpoEventType;
        this.carpoEventResultType = carpoEventResultType;
    }

    public CarpoEvent(String packageName, CarpoEventType carpoEventType, CarpoEventResultType carpoEventResultType, String errMsg) {
        this.packageName = packageName;
        this.carpoEventType = carpoEventType;
        this.carpoEventResultType = carpoEventResultType;
        this.errMsg = errMsg;
    }

    public CarpoEventType getCarpoEventType() {
        return carpoEventType;
    }

    public void setCarpoEventType(CarpoEventType carpoEventType) {
        this.carpoEventType = carpoEventType;
    }

    public CarpoEventResultType getCarpoEventResultType() {
        return carpoEventResultType;
    }

    public void setCarpoEventResultType(CarpoEventResultType carpoEventResultType) {
        this.carpoEventResultType = carpoEventResultType;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        // String fields are wrapped in quotes, so a null message prints as 'null'.
        return "CarpoEvent{" +
                "packageName='" + packageName + '\'' +
                ", carpoEventType=" + carpoEventType +
                ", carpoEventResultType=" + carpoEventResultType +
                ", errMsg='" + errMsg + '\'' +
                '}';
    }
}

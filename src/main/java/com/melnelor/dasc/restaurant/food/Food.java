/*
 * A plain mutable bean with one getter and setter per field and no checks, so fastjson can fill it
 * from the JSON text of a license request or license. The tests parse licenses into it with
 * JSON.parseObject, and then read the fields back one by one.
 */
package com.melnelor.dasc.restaurant.food;

import java.util.Date;

/**
 * 许可证申请及许可证数据
 */
public class Food {
    /**
     * The tests send "PROD", "TEST" and "dev" here; a license from Cook.generateDevFileLicense
     * carries "DEV".
     */
    private String environment;
    private String customerGuid;
    private String customerName;
    private String appGuid;
    private String appName;
    private String appSerial;
    /**
     * The tests read back the request's cpu for a normal license, but leave cpu and os null when
     * the request's environment is "dev".
     */
    private String net;
    private String cpu;
    private String mainboard;
    private String os;
    /**
     * Kept as one string, not a list: the tests pass "report,export" with -f and read it back
     * unchanged.
     */
    private String excludedFunctions;
    /**
     * This is the day given with -e in yyyy.MM.dd form; the tests compare it with that day parsed
     * by SimpleDateFormat, which is local midnight.
     */
    private Date expire;
    /**
     * It is primitive, so a license issued without -g reads back as 0, not null.
     */
    private int graceDays;

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getCustomerGuid() {
        return customerGuid;
    }

    public void setCustomerGuid(String customerGuid) {
        this.customerGuid = customerGuid;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getAppGuid() {
        return appGuid;
    }

    public void setAppGuid(String appGuid) {
        this.appGuid = appGuid;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppSerial() {
        return appSerial;
    }

    public void setAppSerial(String appSerial) {
        this.appSerial = appSerial;
    }

    public String getNet() {
        return net;
    }

    public void setNet(String net) {
        this.net = net;
    }

    public String getCpu() {
        return cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public String getMainboard() {
        return mainboard;
    }

    public void setMainboard(String mainboard) {
        this.mainboard = mainboard;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getExcludedFunctions() {
        return excludedFunctions;
    }

    public void setExcludedFunctions(String excludedFunctions) {
        this.excludedFunctions = excludedFunctions;
    }

    public Date getExpire() {
        return expire;
    }

    public void setExpire(Date expire) {
        this.expire = expire;
    }

    public int getGraceDays() {
        return graceDays;
    }

    public void setGraceDays(int graceDays) {
        this.graceDays = graceDays;
    }
}

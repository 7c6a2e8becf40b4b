package com.tencent.rtmp;

/**
 * Stand-in for the Tencent media SDK's player auth parameters (a media engine that no registry
 * serves): plain values of a fileId source.
 */
public class TXPlayerAuthBuilder {
    private int appId;
    private String fileId;
    private String timeout;
    private int exper = -1;
    private String us;
    private String sign;
    private boolean https;

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public int getAppId() {
        return appId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getTimeout() {
        return timeout;
    }

    public int getExper() {
        return exper;
    }

    public String getUs() {
        return us;
    }

    public String getSign() {
        return sign;
    }

    public boolean isHttps() {
        return https;
    }
}

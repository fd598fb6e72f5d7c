package com.ixritec.machtalk.bean;

/**
 * Base of every message of the SDK: socket messages and device JSON messages.
 */
public class BasePacket {

    /**
     * 接收方(设备ID或服务器)
     */
    protected String to = null;

    /**
     * 发送方
     */
    protected String from = null;

    /**
     * 发送时间, 用于超时判断
     */
    protected long time = 0;

    /**
     * 是否已发送
     */
    protected boolean isSend = false;

    /**
     * 是否需要等待回应
     */
    protected boolean needResponse = true;

    /**
     * 是否经由服务器(广域网)收到
     */
    protected boolean isWan = false;

    /**
     * 处理收到的回应
     *
     * @param body 验证域
     * @param data 明文数据
     * @return 处理是否成功
     */
    public boolean handle(byte[] body, byte[] data) {
        return true;
    }

    /**
     * 等待回应超时
     */
    public void timeout() {
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isSend() {
        return isSend;
    }

    public void setSend(boolean isSend) {
        this.isSend = isSend;
    }

    public boolean isNeedResponse() {
        return needResponse;
    }

    public void setWan(boolean isWan) {
        this.isWan = isWan;
    }
}

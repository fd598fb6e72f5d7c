package com.ixritec.machtalk.bean.export;

/**
 * Server time in milliseconds.
 */
public class ServerTime {

    private long ts;

    public long getTs() {
        return ts;
    }
}

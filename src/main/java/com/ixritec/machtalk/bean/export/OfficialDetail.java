/*
 * Read-only holder of a message's title and content; both stay null unless filled from outside.
 */
package com.ixritec.machtalk.bean.export;

/**
 * An official message.
 */
public class OfficialDetail {

    private String title;

    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}

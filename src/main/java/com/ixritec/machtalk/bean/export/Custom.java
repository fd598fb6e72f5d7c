package com.ixritec.machtalk.bean.export;

/**
 * A reply handed over whole: content is the raw JSON body.
 */
public class Custom {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

package com.ixritec.machtalk.http;

/**
 * JSON envelope of an SDK reply: {"code":0,"data":...,"total":n}.
 */
public class Result<T> {

    private int code;

    private T data;

    private int total;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public int getTotal() {
        return total;
    }
}

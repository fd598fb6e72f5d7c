package com.ixritec.machtalk.http.core;

/**
 * Callback of an HTTP request: a JSON reply, a downloaded file, or a failure text.
 */
public interface ICallback {

    void onSuccess(String result);

    void onSuccess(FileDownload download);

    void onFailed(String error);

    void onProgress(int progress);
}

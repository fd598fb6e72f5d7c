/*
 * Checks that MachtalkSDK.init reports success to its callback, and reports nothing else, once the
 * cloud answers.
 */
package com.ixritec.machtalk.jobs;

import static org.junit.Assert.assertEquals;

import com.ixritec.machtalk.MachtalkSDK;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class InitJobTest extends CloudJobTest {

    @Test
    public void initReportsSuccessAfterTheServerTime() {
        List<String> results = new ArrayList<>();
        initSdk(new MachtalkSDK.IInitCallback() {
            @Override
            public void onFailed(String error) {
                results.add("failed " + error);
            }

            @Override
            public void onSuccess() {
                results.add("success");
            }
        });
        // initSdk returns once the service is bound, and the callback may come later, so it is
        // awaited separately.
        await(() -> !results.isEmpty(), "init callback");
        assertEquals("[success]", results.toString());
    }
}

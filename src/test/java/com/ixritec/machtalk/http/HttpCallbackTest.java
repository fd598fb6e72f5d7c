/*
 * Feeds JSON reply bodies straight into HttpCallback's string onSuccess, without any HTTP, and
 * checks which typed method each body reaches. A reply of code 0 with usable data goes to the
 * typed onSuccess. A list reply with a total goes to the two-argument overload. A Custom callback
 * gets the whole body. Any other code, or a missing data field where a bean is expected, goes to
 * onFailed with the raw body. Results are recorded in the fields got, failed and total, which
 * JUnit creates afresh for each test method.
 */
package com.ixritec.machtalk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixritec.machtalk.bean.export.Custom;
import com.ixritec.machtalk.bean.export.DeviceAndGroup;
import com.ixritec.machtalk.bean.export.Group;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply envelope {"code":..,"data":..,"total":..} as HttpCallback hands it to its typed callers.
 */
public class HttpCallbackTest {

    /**
     * Every typed result lands here in arrival order; the tests index into it by position.
     */
    private final List<Object> got = new ArrayList<>();
    private String failed;
    /**
     * Starts at -1, so seeing 7 proves the two-argument overload was the one called.
     */
    private int total = -1;

    @Test
    public void objectReplyBecomesTypedBean() {
        // The anonymous subclass is driven by calling its inherited string onSuccess directly with
        // the reply text.
        new HttpCallback<DeviceAndGroup>() {
            @Override
            public void onSuccess(DeviceAndGroup result) {
                got.add(result);
            }

            @Override
            public void onFailed(String error) {
                failed = error;
            }
        }.onSuccess("{\"code\":0,\"data\":{\"devs\":[{\"did\":\"d1\",\"lanPin\":\"p\"}],"
                + "\"group\":[{\"id\":3,\"name\":\"Kitchen\",\"dids\":[\"d1\"]}]}}");
        // The nested devs and group arrays are both mapped into beans, down to the dids list
        // inside a group.
        DeviceAndGroup dg = (DeviceAndGroup) got.get(0);
        assertEquals("d1", dg.getDevs().get(0).getDid());
        assertEquals(3, dg.getGroup().get(0).getId());
        assertEquals("d1", dg.getGroup().get(0).getDids().get(0));
        assertNull(failed);
    }

    @Test
    public void listReplyCarriesTotal() {
        new HttpCallback<List<Group>>() {
            @Override
            public void onSuccess(List<Group> result) {
                got.addAll(result);
            }

            @Override
            public void onSuccess(List<Group> result, int t) {
                total = t;
                onSuccess(result);
            }

            @Override
            public void onFailed(String error) {
                failed = error;
            }
        }.onSuccess("{\"code\":\"0\",\"total\":7,\"data\":[{\"id\":1,\"name\":\"a\"},{\"id\":2,\"name\":\"b\"}]}");
        assertEquals(7, total);
        assertEquals(2, got.size());
        assertEquals("b", ((Group) got.get(1)).getName());
    }

    @Test
    public void integerAndCustomReplies() {
        new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                got.add(result);
            }

            @Override
            public void onFailed(String error) {
                failed = error;
            }
        }.onSuccess("{\"code\":0}");
        // Kept so the Custom result can be compared with the entire body, token field included.
        String body = "{\"code\":0,\"token\":\"t1\"}";
        new HttpCallback<Custom>() {
            @Override
            public void onSuccess(Custom result) {
                got.add(result.getContent());
            }

            @Override
            public void onFailed(String error) {
                failed = error;
            }
        }.onSuccess(body);
        // got holds Objects, so the boxed Integer 0 is compared with equals.
        assertEquals(0, got.get(0));
        assertEquals(body, got.get(1));
        assertNull(failed);
    }

    @Test
    public void nonZeroCodeOrMissingDataFails() {
        HttpCallback<Group> cb = new HttpCallback<Group>() {
            @Override
            public void onSuccess(Group result) {
                got.add(result);
            }

            @Override
            public void onFailed(String error) {
                failed = error;
            }
        };
        // A non-zero code must surface as onFailed carrying the body unchanged.
        String refused = "{\"code\":40003,\"msg\":\"no\"}";
        cb.onSuccess(refused);
        assertEquals(refused, failed);
        // The same callback is reused, and failed is overwritten by the second body: code 0 but no
        // data for a Group.
        cb.onSuccess("{\"code\":0}");
        assertEquals("{\"code\":0}", failed);
        // Neither body reached the typed onSuccess.
        assertEquals(0, got.size());
    }

    @Test
    public void rawCallbackGetsUntypedData() {
        // Raw type: the data object arrives untyped as Object; only its arrival is checked.
        new HttpCallback() {
            @Override
            public void onSuccess(Object result) {
                got.add(result);
            }

            @Override
            public void onFailed(String error) {
                failed = error;
            }
        }.onSuccess("{\"code\":0,\"data\":{\"ts\":5}}");
        assertEquals(1, got.size());
        assertNull(failed);
    }
}

/*
 * Taps the WeChat login text on the login screen and expects a toast saying WeChat is not
 * installed.
 */
package com.garrevan.garrevan.account;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeChatLoginJobTest extends AccountJobTest {

    @Test
    public void weChatLoginTellsThatWeChatIsNotInstalled() {
        openLogin();
        clickText("Log in with WeChat");
        assertEquals("WeChat is not installed", awaitToast());
    }
}

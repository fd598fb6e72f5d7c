package com.garrevan.base;

import static org.junit.Assert.assertEquals;

import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.MsgUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The message database: a pushed message is stored, listed, counted unread, then marked read. */
@RunWith(RobolectricTestRunner.class)
public class MsgStoreTest {

    @Test
    public void pushedMessageIsListedCountedAndMarkedRead() {
        AppGlobals.appContext = RuntimeEnvironment.getApplication();
        AppGlobals.loginUser.setUid("u1");
        Msg msg = new Msg();
        msg.setTitle("Scene ran");
        msg.setContent("Evening scene switched the light on");
        msg.setDeviceId("0");
        msg.setRecvTime("1700000000000");
        msg.setIsRead("0");
        msg.setType("typePush");
        msg.setUser("u1");
        String id = String.valueOf(MsgUtil.insertMsg(msg));

        List<Msg> list = MsgUtil.queryMsgsByType("typePush", 0, 10, null);
        assertEquals(1, list.size());
        assertEquals("Evening scene switched the light on", list.get(0).getContent());
        assertEquals(1, MsgUtil.countMsgsByType("typePush"));

        MsgUtil.setMsgRead(id);
        assertEquals(0, MsgUtil.countMsgsByType("typePush"));
        assertEquals("1", MsgUtil.findMsgById(id).getIsRead());
    }
}

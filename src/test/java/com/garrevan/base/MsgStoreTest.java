/*
 * Exercises MsgUtil against the app's SQLite file, with AppGlobals.appContext and the login user's
 * uid set before any MsgUtil call. One test inserts an unread message and follows it through
 * listing, unread counting and being marked read; the other plants an older cloudwindow.db and
 * checks that an insert and a lookup still work after the app opens it.
 */
package com.garrevan.base;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.MsgUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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
        // Stored unread as "0": countMsgsByType counts it before setMsgRead and not after, and
        // setMsgRead turns it into "1".
        msg.setIsRead("0");
        msg.setType("typePush");
        msg.setUser("u1");
        // insertMsg's numeric result becomes the string id that the later lookups take.
        String id = String.valueOf(MsgUtil.insertMsg(msg));

        List<Msg> list = MsgUtil.queryMsgsByType("typePush", 0, 10, null);
        assertEquals(1, list.size());
        assertEquals("Evening scene switched the light on", list.get(0).getContent());
        assertEquals(1, MsgUtil.countMsgsByType("typePush"));

        MsgUtil.setMsgRead(id);
        assertEquals(0, MsgUtil.countMsgsByType("typePush"));
        assertEquals("1", MsgUtil.findMsgById(id).getIsRead());
    }

    /** A cloudwindow.db left at version 9 or 3 by an older install is upgraded at first use, and messages work. */
    @Test
    public void olderDatabaseIsUpgradedAtFirstUse() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppGlobals.appContext = ctx;
        AppGlobals.loginUser.setUid("u1");
        for (int version : new int[] {9, 3}) {
            // The tables the upgrade steps from 3 and 9 alter, as such an install had them (MSG without IMAGE).
            ctx.deleteDatabase("cloudwindow.db");
            SQLiteDatabase old = ctx.openOrCreateDatabase("cloudwindow.db", Context.MODE_PRIVATE, null);
            old.execSQL("create table MSG(ID integer primary key autoincrement, TITLE, DESCRIPTION, CONTENT,"
                    + " RECV_TIME, DEVICE, TYPE, LEVEL, OFFICIALID, ISREAD, DUSER)");
            old.execSQL("create table DEVICE(ID integer primary key autoincrement)");
            // setVersion writes the file's SQLite user_version, so the app sees version 9, then 3,
            // when it opens the file.
            old.setVersion(version);
            old.close();
            ReflectionHelpers.setStaticField(DBUtil.class, "instance", null); // the app's DB singleton outlives a test
            try {
                Msg msg = new Msg();
                msg.setContent("Stored after the upgrade from " + version);
                msg.setUser("u1");
                String id = String.valueOf(MsgUtil.insertMsg(msg));
                assertEquals("Stored after the upgrade from " + version, MsgUtil.findMsgById(id).getContent());
            } finally {
                // Reset again in finally so the next pass or test opens the file afresh instead of
                // reusing this pass's handle, even when an assert fails.
                ReflectionHelpers.setStaticField(DBUtil.class, "instance", null);
            }
        }
    }
}

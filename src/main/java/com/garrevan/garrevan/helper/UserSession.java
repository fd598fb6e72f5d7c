/*
 * Keeps the signed-in user as one static SDK User object and mirrors its changes into the local
 * user table. loginUser fills that object from a login result, saves a converted domain user and
 * publishes it in AppGlobals. The update methods then change single fields in memory and write the
 * matching column to the row found by the current openId.
 */
package com.garrevan.garrevan.helper;

import android.content.ContentValues;
import android.text.TextUtils;

import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;

public class UserSession {
    public final static String TAG = UserSession.class.getSimpleName();

    /**
     * Read from the SDK once when the class loads; every method here mutates this same object
     * rather than replacing it.
     */
    public static User currentUser = MachtalkSDK.getCurrentUser();

    public static void setLoginName(String loginName) {
        currentUser.setLoginName(loginName);
    }

    public static void persistCurrentUser() {
        // Only the login name and openId are copied; updateUser then also sets username, avatar,
        // telephone, nickname, email, sex and birthday on currentUser from this fresh User.
        User user = new User();
        user.setLoginName(currentUser.getLoginName());
        user.setOpenId(currentUser.getOpenId());
        updateUser(user);
    }

    public static boolean hasPassword() {
        return !TextUtils.isEmpty(currentUser.getPassword());
    }

    public static void updateTelephone(String value) {
        currentUser.setTelephone(value);
        ContentValues contentValues = new ContentValues();
        contentValues.put("TELEPHONE", value);
        DBUtil.getInstance().updateUserByUid(currentUser.getOpenId(), contentValues);

        // isValidInput is the same check loginUser uses to file a login name as a telephone, so an
        // account whose login name passes it gets that name switched to the new number.
        if (CommonUtils.isValidInput(currentUser.getLoginName())) {
            CacheManager.putAll(new String[] {}, new String[] {});
            currentUser.setLoginName(value);
        }
    }

    public static void updateNickname(String value) {
        currentUser.setNickname(value);

        ContentValues values = new ContentValues();
        values.put("NICKNAME", value);
        DBUtil.getInstance().updateUserByUid(currentUser.getOpenId(), values);

    }

    public static void loginUser(User machtalkUser) {
        // A result without a login name is logged and ignored, leaving the session unchanged.
        if (machtalkUser.getLoginName() == null) {
            Logger.error(TAG, "登录user error");
            return;
        }
        currentUser.setOpenId(machtalkUser.getUid());
        currentUser.setUid(machtalkUser.getUid());
        currentUser.setAPIkey(machtalkUser.getAPIkey());
        currentUser.setLoginName(machtalkUser.getLoginName());
        // The login name is filed by its form: as a telephone when isValidInput accepts it,
        // otherwise as an email when isValidPattern does, otherwise as a username.
        if (CommonUtils.isValidInput(machtalkUser.getLoginName())) {
            currentUser.setTelephone(machtalkUser.getLoginName());
        } else if (CommonUtils.isValidPattern(machtalkUser.getLoginName())) {
            currentUser.setEmail(machtalkUser.getLoginName());
        } else {
            currentUser.setUsername(machtalkUser.getLoginName());
        }
        currentUser.setPassword(machtalkUser.getPassword());
        currentUser.setType(machtalkUser.getType());
        CacheManager.putAll(new String[] {}, new String[] {});
        CacheManager.putAll(new String[] {}, new String[] {});
        CacheManager.putAll(new String[] {}, new Integer[] {});

        // The domain copy is built only after all fields are set, so the saved row and
        // AppGlobals.loginUser reflect this login.
        com.garrevan.base.domain.User user = toDomainUser(currentUser);
        DBUtil.getInstance().saveUser(user);
        AppGlobals.loginUser = user;
    }

    private static com.garrevan.base.domain.User toDomainUser(User machtalkUser) {
        com.garrevan.base.domain.User domainUser = new com.garrevan.base.domain.User();
        domainUser.setUsername(machtalkUser.getUsername());
        // The domain uid is taken from openId, not from uid.
        domainUser.setUid(machtalkUser.getOpenId());
        domainUser.setNickname(machtalkUser.getNickname());
        domainUser.setPassword(machtalkUser.getPassword());
        domainUser.setTelephone(machtalkUser.getTelephone());
        domainUser.setSubscribe(machtalkUser.getSubscribe());
        domainUser.setAPIkey(machtalkUser.getAPIkey());
        domainUser.setAvatar(machtalkUser.getAvatar());
        domainUser.setEmail(machtalkUser.getEmail());
        domainUser.setType(machtalkUser.getType());
        domainUser.setLoginName(machtalkUser.getLoginName());
        // Extended properties are stored in their toString form, and only when present.
        if (machtalkUser.getExtPropVal() != null) {
            domainUser.setExtend(machtalkUser.getExtPropVal().toString());
        }
        return domainUser;
    }

    /**
     * Copies profile fields from newUser into currentUser and writes them to the row keyed by
     * newUser's openId, which also becomes the session's openId.
     */
    public static void updateUser(User newUser) {
        ContentValues values = new ContentValues();

        currentUser.setUsername(newUser.getUsername());
        values.put("USERNAME", currentUser.getUsername());

        currentUser.setAvatar(newUser.getAvatar());
        values.put("AVATAR", currentUser.getAvatar());

        currentUser.setTelephone(newUser.getTelephone());
        values.put("TELEPHONE", currentUser.getTelephone());

        if (CommonUtils.isValidInput(currentUser.getLoginName()) && newUser.getTelephone() != null) {
            CacheManager.putAll(new String[] {}, new String[] {});
            currentUser.setLoginName(newUser.getTelephone());
        }

        currentUser.setNickname(newUser.getNickname());
        values.put("NICKNAME", currentUser.getNickname());

        currentUser.setEmail(newUser.getEmail());
        values.put("EMAIL", currentUser.getEmail());

        // A null extPropVal keeps the current value and leaves the EXTPROP column untouched.
        if (newUser.getExtPropVal() != null) {
            currentUser.setExtPropVal(newUser.getExtPropVal());
            values.put("EXTPROP", currentUser.getExtPropVal().toString());
        }

        // Sex and birthday change only in memory; no column is written for them.
        currentUser.setSex(newUser.getSex());
        currentUser.setBirthday(newUser.getBirthday());
        currentUser.setOpenId(newUser.getOpenId());
        values.put("UID", newUser.getOpenId());

        DBUtil.getInstance().updateUserByUid(newUser.getOpenId(), values);
    }

    public static void updateSubscribe(String value) {
        currentUser.setSubscribe(value);
        ContentValues contentValues = new ContentValues();
        contentValues.put("SUBSCRIBE", currentUser.getSubscribe());
        DBUtil.getInstance().updateUserByUid(currentUser.getOpenId(), contentValues);
    }

    public static void updatePassword(String value) {
        currentUser.setPassword(value);
        ContentValues contentValues = new ContentValues();
        contentValues.put("PASSWORD", value);
        DBUtil.getInstance().updateUserByUid(currentUser.getOpenId(), contentValues);
    }
}

/*
 * Stores and reads the app's local SQLite data through one CloudWindowDbHelper: users, messages,
 * devices, device groups and their members, free-form COMMON_DATA rows, server addresses, daily
 * step counts and news items. A lazily created singleton owns the helper, and each method runs one
 * or a few statements through its queryRaw, queryRows, insertRow, updateRows and deleteRows calls.
 * Most tables are scoped to one account by a user-name column (DUSER, GUSER, MUSER, INFOR_FLAG),
 * so callers pass that name on nearly every call. Reads turn cursor rows into domain objects, or
 * into JSON text carrying a "code" flag for the COMMON_DATA methods. recordStep folds raw
 * step-counter readings into one row per day, and getTodaySteps adds those values back into a
 * daily total.
 */
package com.garrevan.base.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.garrevan.base.cache.GroupList;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.DeviceFilter;
import com.garrevan.base.domain.LatestNews;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.domain.User;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 实现与DB相关的操作
 * */

public class DBUtil implements DbConstants {

    public static final String TAG = DBUtil.class.getSimpleName();

    /**
     * Created on the first getInstance call and then shared for the rest of the process.
     */
    private static DBUtil instance;

    /**
     * Compared with insertRow results to detect a failed insert.
     */
    private static final long INVALID_ID = -1;

    /**
     * Every statement in this class goes through this helper. The no-argument constructor leaves
     * it null, so a subclass that uses that constructor must assign it before calling any
     * inherited method.
     */
    protected CloudWindowDbHelper dbHelper;

    /**
     * 指定用户主键方式
     */
    public enum KeyType {
        /**
         * Chooses how loadUser reads its key: as a UID, or as an account string whose form picks
         * the telephone, email or user-name column.
         */
        USER_NAME, UID
    }

    /**
     * @return 得到全局唯一的实例
     */
    public synchronized static DBUtil getInstance() {
        // The method is synchronized, so concurrent first calls still create only one instance.
        // AppGlobals.appContext must already be set, because the application context is read from
        // it here.
        if (instance == null) {
            instance = new DBUtil(AppGlobals.appContext.getApplicationContext());
        }
        return instance;
    }

    /**
     * Leaves dbHelper unset. This is for subclasses that supply their own helper.
     */
    protected DBUtil() {

    }

    /**
     * Builds the helper from the given context. getInstance passes the application context, so the
     * singleton does not hold on to a shorter-lived context.
     */
    protected DBUtil(Context context) {
        dbHelper = new CloudWindowDbHelper(context);
    }

    /**
     * 将列名作为标识符引用
     */
    private static String quoteIdentifier(String name) {
        // Wraps the name in double quotes and doubles any quote inside it, so it is read as a
        // single column name. For example, DATA1 becomes "DATA1" and a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * 规范排序方式，只取升序或降序
     */
    private static String normalizeSortOrder(String sortOrder) {
        // Returns "desc" only for a trimmed, case-insensitive match: " DESC " gives desc. Anything
        // else, including null, gives "asc".
        return (sortOrder != null && "desc".equalsIgnoreCase(sortOrder.trim())) ? "desc" : "asc";
    }

    /**
     * 在查询参数前插入一个参数
     */
    private static String[] prependArg(String first, String[] rest) {
        // Puts first at index 0 and shifts the rest up by one. For example, ("bob", {"x","y"})
        // gives {"bob","x","y"}, and a null or empty rest gives {"bob"}. The bound user name
        // therefore always fills the leading DUSER=? placeholder.
        int restLength = rest == null ? 0 : rest.length;
        String[] args = new String[restLength + 1];
        args[0] = first;
        if (restLength > 0) {
            System.arraycopy(rest, 0, args, 1, restLength);
        }
        return args;
    }

    /**
     * 当前用户是否存在
     */
    private boolean userExists(User user) {
        // A null UID counts as not existing, so saveUser takes the insert path for such a user.
        if(user.getUid() == null){
            Logger.d(TAG, "无效的用户ID.");
            return false;
        }
        
        // Any matching row counts. Only the presence of a first row is checked.
        Cursor cursor = dbHelper.queryRaw("select * from USER where UID=?", new String[] {user.getUid()});
        boolean exists = false;
        if (cursor.moveToNext()) {
            exists = true;
        }
        cursor.close();
        return exists;
    }

    /**
     * 保存一个用户
     */
    public boolean saveUser(User user) {
        // A password is required on both paths. A null user or null password stores nothing and
        // returns false.
        if (user == null || user.getPassword() == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        // 已存在
        if (userExists(user)) {
            // For an existing UID only the password is rewritten; the other profile columns keep
            // their stored values.
            values.put("PASSWORD", user.getPassword());
            // The number of updated rows is not checked, so this path returns true.
            updateUserByUid(user.getUid(), values);
        } else {
            // A new row gets every profile field, with the user's extend value going into the
            // EXTPROP column.
            values.put("UID", user.getUid());
            values.put("USERNAME", user.getUsername());
            values.put("NICKNAME", user.getNickname());
            values.put("TELEPHONE", user.getTelephone());
            values.put("PASSWORD", user.getPassword());
            values.put("SUBSCRIBE", user.getSubscribe());
            values.put("AVATAR", user.getAvatar());
            values.put("EMAIL", user.getEmail());
            values.put("EXTPROP", user.getExtend());
            // Only a failed insert makes saveUser return false.
            if (dbHelper.insertRow("USER", null, values) == INVALID_ID) {
                return false;
            }
        }
        return true;
    }

    /**
     * 读取一个用户
     */
    public void loadUser(User user, KeyType type, String key) {
        // With any null argument the user object is left untouched.
        if (user == null || key == null || type == null) {
            return;
        }
        String sql = "";
        // Picks the column to match. A UID key matches UID directly; an account key is classified
        // in the same order that updateUserByAccount uses.
        switch (type) {
            case UID:
                sql = "select * from USER where UID=?";
                break;
            case USER_NAME:
                // 手机
                if (CommonUtils.isValidInput(key)) {
                    // If the first CommonUtils check accepts the key, TELEPHONE is used; if only
                    // the second accepts it, EMAIL is used; otherwise USERNAME is used.
                    sql = "select * from USER where TELEPHONE=?";
                }
                // 邮件
                else if (CommonUtils.isValidPattern(key)) {
                    sql = "select * from USER where EMAIL=?";
                }
                // 普通用户名
                else {
                    sql = "select * from USER where USERNAME=?";
                }
                break;
            // Neither KeyType constant reaches this branch; it falls back to a UID lookup.
            default:
                sql = "select * from USER where UID=?";
                break;
        }
        String[] params = {key};
        Cursor cursor = dbHelper.queryRaw(sql, params);
        // A null cursor also leaves the user untouched.
        if (cursor == null) {
            return;
        }
        try {
            // Only the first matching row is copied. If no row matches, the user keeps its
            // previous field values.
            if (cursor.moveToNext()) {
                user.setUid(cursor.getString(cursor.getColumnIndex("UID")));
                user.setUsername(cursor.getString(cursor.getColumnIndex("USERNAME")));
                user.setNickname(cursor.getString(cursor.getColumnIndex("NICKNAME")));
                user.setTelephone(cursor.getString(cursor.getColumnIndex("TELEPHONE")));
                user.setPassword(cursor.getString(cursor.getColumnIndex("PASSWORD")));
                user.setAvatar(cursor.getString(cursor.getColumnIndex("AVATAR")));
                user.setSubscribe(cursor.getString(cursor.getColumnIndex("SUBSCRIBE")));
                user.setEmail(cursor.getString(cursor.getColumnIndex("EMAIL")));
                user.setExtend(cursor.getString(cursor.getColumnIndex("EXTPROP")));
            }
        } catch (Exception e) {
            // Exceptions from column access are printed and swallowed, so the user may be left
            // partly filled. The finally block still closes the cursor.
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    /**
     * 按用户唯一标识更新用户
     */
    public void updateUserByUid(String uid, ContentValues values) {
        // Applies the values to every row whose UID equals the argument.
        dbHelper.updateRows("USER", values, "UID=?", new String[] {uid});
    }

    /**
     * 按用户名更新用户
     */
    public void updateUserByUsername(String uid, ContentValues values) {
        // The argument is matched against the USERNAME column.
        dbHelper.updateRows("USER", values, "USERNAME=?", new String[] {uid});
    }

    /**
     * 按账号（手机、邮件或用户名）更新用户
     */
    public void updateUserByAccount(String account, ContentValues values) {
        // Chooses TELEPHONE, EMAIL or USERNAME with the same checks in the same order as loadUser,
        // so an account string that loads a user also updates that same row.
        if (CommonUtils.isValidInput(account)) {
            updateUserByTelephone(account, values);
        } else if (CommonUtils.isValidPattern(account)) {
            updateUserByEmail(account, values);
        } else {
            updateUserByUsername(account, values);
        }
    }

    /**
     * 按手机更新用户
     */
    private void updateUserByTelephone(String uid, ContentValues values) {
        dbHelper.updateRows("USER", values, "TELEPHONE=?", new String[] {uid});
    }

    /**
     * 按邮件更新用户
     */
    private void updateUserByEmail(String uid, ContentValues values) {
        dbHelper.updateRows("USER", values, "EMAIL=?", new String[] {uid});
    }

    /**
     * 保存一条消息
     * 
     * @return 新消息的ID，失败时为0
     */
    public long saveMsg(Msg msg) {
        // A null message is not stored and gives 0, the same result as a failed insert.
        if (msg == null) {
            return 0L;
        }
        ContentValues values = new ContentValues();
        values.put("TITLE", msg.getTitle());
        values.put("DESCRIPTION", msg.getDescription());
        values.put("CONTENT", msg.getContent());
        values.put("DEVICE", msg.getDeviceId());
        values.put("RECV_TIME", msg.getRecvTime());
        values.put("ISREAD", msg.getIsRead());
        values.put("TYPE", msg.getType());
        values.put("LEVEL", msg.getLevel());
        values.put("OFFICIALID", msg.getOfficialId());
        values.put("DUSER", msg.getUser());
        values.put("IMAGE", msg.getImage());
        // insertRow returns the new row id. A failure is mapped to 0 below, so callers treat 0 as
        // "no id".
        long id = dbHelper.insertRow("MSG", null, values);
        if (id == INVALID_ID) {
            return 0L;
        }
        return id;
    }

    /**
     * 删除某条消息
     */
    public void deleteMsg(String id) {
        // The id is bound as text against the ID column. An unknown id deletes nothing.
        dbHelper.deleteRows("MSG", "ID=?", new String[] {id});
    }

    /**
     * 根据设备ID获取返回消息
     */
    public List<Msg> getMsgsByDevice(String deviceId) {
        List<Msg> list = new ArrayList<Msg>();
        // 从DB中读取消息列表
        String sql;
        String[] params = null;
        // A null deviceId drops the device filter and returns messages for every device and user.
        if (deviceId != null) {
            sql = "select * from MSG where DEVICE=?";
            params = new String[] {deviceId};
        } else {
            sql = "select * from MSG";
        }
        // Newest first, ordered by RECV_TIME.
        sql = sql + " order by RECV_TIME desc";
        Cursor cursor = dbHelper.queryRaw(sql, params);
        // readMsgs closes the cursor itself; this method only returns the filled list.
        readMsgs(cursor, list);
        cursor.close();
        return list;
    }

    /**
     * 根据关键字更新消息
     */
    public void updateMsg(ContentValues values, String whereClause, String[] whereArgs) {
        dbHelper.updateRows("MSG", values, whereClause, whereArgs);
    }

    /**
     * 获取某个设备未读消息数
     */
    public int countUnreadMsg(String deviceId, String type, String userName) {
        StringBuilder builder = new StringBuilder();
        List<String> args = new ArrayList<String>();
        // Unread means the ISREAD column equals the literal '0'. The user name always fills the
        // first placeholder, ahead of the optional filters.
        builder.append("select count(*) from ").append("MSG").append(" where ").append("ISREAD").append("='")
                .append(0).append("' and ").append("DUSER").append("=?");
        // String.valueOf turns a null userName into the text "null", which then only matches rows
        // stored with that text.
        args.add(String.valueOf(userName));
        if (deviceId != null) {
            builder.append(" and ").append("DEVICE").append("=?");
            args.add(deviceId);
        }
        if (type != null) {
            builder.append(" and ").append("TYPE").append("=?");
            args.add(type);
        }
        // The args list was filled in the same order as the placeholders: user, then device, then
        // type.
        Cursor cursor = dbHelper.queryRaw(builder.toString(), args.toArray(new String[args.size()]));
        // No result row gives 0.
        if (cursor == null || cursor.getCount() == 0) {
            return 0;
        }
        int result = 0;
        if (cursor.moveToNext()) {
            // count(*) returns a single row whose first column is the count.
            result = cursor.getInt(0);
            cursor.close();
        }
        return result;
    }

    /**
     * 按条件获取未读消息数
     */
    public int countUnreadMsgWithSelection(String selection, String[] selectionArgs, String userName) {
        StringBuilder builder = new StringBuilder();
        // The extra selection is appended after "DUSER=?" with only a space in between, so it must
        // start with its own connector. For example, "and TYPE=?" with args {"t"} gives "...
        // DUSER=? and TYPE=?" bound to {user, "t"}.
        builder.append("select count(*) from ").append("MSG").append(" where ").append("ISREAD").append("='").append(0)
                .append("' and ").append("DUSER").append("=?");
        if (!TextUtils.isEmpty(selection)) {
            builder.append(" ").append(selection);
        }
        // The user name is bound first, then selectionArgs in order.
        Cursor cursor = dbHelper.queryRaw(builder.toString(), prependArg(String.valueOf(userName), selectionArgs));
        if (cursor == null || cursor.getCount() == 0) {
            return 0;
        }
        int result = 0;
        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
            cursor.close();
        }
        return result;
    }

    /**
     * 按条件分页获取消息，按时间从大到小排序
     */
    public List<Msg> getMsgPage(int page, int pageSize, String selection, String[] selectionArgs, String userName) {
        List<Msg> list = new ArrayList<Msg>();
        // Same selection rule as countUnreadMsgWithSelection: the selection must begin with a
        // connector such as "and".
        String baseSql = "select * from MSG where DUSER=?";
        if (!TextUtils.isEmpty(selection)) {
            baseSql = baseSql + " " + selection;
        }
        // page counts from zero. For example, page 2 with pageSize 20 gives "limit 40,20", which
        // is rows 41 to 60 in newest-first order; page 0 gives "limit 0,20".
        String sql = baseSql + " order by RECV_TIME desc" + " limit " + (page * pageSize) + "," + pageSize;
        // readMsgs closes this cursor once the rows are read.
        Cursor cursor = dbHelper.queryRaw(sql, prependArg(String.valueOf(userName), selectionArgs));
        readMsgs(cursor, list);
        return list;
    }

    /**
     * 按条件获取消息
     */
    public List<Msg> getMsgsWithSelection(String selection, String[] selectionArgs, String userName) {
        List<Msg> list = new ArrayList<Msg>();
        // The selection is appended unchanged after DUSER=?, so it needs a leading connector; no
        // ordering is applied.
        String sql = "select * from MSG where DUSER=?";
        if (!TextUtils.isEmpty(selection)) {
            sql = sql + " " + selection;
        }
        Cursor cursor = dbHelper.queryRaw(sql, prependArg(String.valueOf(userName), selectionArgs));
        readMsgs(cursor, list);
        return list;
    }

    /**
     * 根据ID找到一个消息
     */
    public Msg getMsgById(String Id, String[] selectionArgs) {
        List<Msg> list = new ArrayList<Msg>();
        String sql = "select * from MSG where ID=?";
        // The id fills the ID placeholder, and any selectionArgs are appended after it.
        Cursor cursor = dbHelper.queryRaw(sql, prependArg(String.valueOf(Id), selectionArgs));

        readMsgs(cursor, list);
        // Returns the first row read, or null when nothing matched.
        return list.size() <= 0 ? null : list.get(0);
    }

    /**
     * 从游标中读取一组消息放到列表中
     */
    public void readMsgs(Cursor cursor, List<Msg> list) {
        // Reads every remaining row and always closes the cursor, so callers must not use it
        // afterwards. If an exception occurs, the rows read before it stay in the list. The DUSER
        // column is not copied into Msg.
        try {
            while (cursor.moveToNext()) {
                Msg model = new Msg();
                model.setId(cursor.getString(cursor.getColumnIndex("ID")));
                model.setTitle(cursor.getString(cursor.getColumnIndex("TITLE")));
                model.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
                model.setContent(cursor.getString(cursor.getColumnIndex("CONTENT")));
                model.setDeviceId(cursor.getString(cursor.getColumnIndex("DEVICE")));
                model.setRecvTime(cursor.getString(cursor.getColumnIndex("RECV_TIME")));
                model.setIsRead(cursor.getString(cursor.getColumnIndex("ISREAD")));
                model.setLevel(cursor.getString(cursor.getColumnIndex("LEVEL")));
                model.setOfficialId(cursor.getString(cursor.getColumnIndex("OFFICIALID")));
                model.setType(cursor.getString(cursor.getColumnIndex("TYPE")));
                model.setImage(cursor.getString(cursor.getColumnIndex("IMAGE")));
                list.add(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    /**
     * 根据一个设备删除所有设备类消息
     */
    public void deleteMsgsByDeviceAndType(String deviceId, String userName) {
        // Deletes only this user's rows for the device whose TYPE is "typeDevice"; other message
        // types for the device are kept.
        dbHelper.deleteRows("MSG", "DEVICE=? and TYPE=? and DUSER=?", new String[] {deviceId, "typeDevice", userName});
    }

    /**
     * 保存一个设备到数据库
     * 
     * @param userName 持有用户名
     */
    public boolean saveDevice(BaseDevice device, String userName) {
        // 检查设备是否存在，存在则更新
        if (deviceExists(device.getDeviceId(), userName)) {
            // For an existing device-and-user row, ISSHOW and NEW are set back to "1", so a device
            // hidden with hideDevice becomes visible again. PID, ISDEFAULT and DUSER are not
            // touched.
            ContentValues values = new ContentValues();
            values.put("ISSHOW", "1");
            values.put("NEW", "1");
            values.put("NAME", device.getName());
            values.put("ORDERNO", device.getOrder());
            values.put("LANPIN", device.getLanPin());
            values.put("MODEL", device.getModelId());
            values.put("VERSION", device.getResVersion());
            updateDevice(device.getDeviceId(), values, userName);
        } else {
            // A new row starts visible, marked new, and not default (ISDEFAULT "0").
            ContentValues values = new ContentValues();
            values.put("DID", device.getDeviceId());
            values.put("PID", device.getPid());
            values.put("MODEL", device.getModelId());
            values.put("NAME", device.getName());
            values.put("NEW", "1");
            values.put("ISSHOW", "1");
            values.put("ISDEFAULT", "0");
            values.put("DUSER", userName);
            values.put("VERSION", device.getResVersion());
            values.put("ORDERNO", device.getOrder());
            values.put("LANPIN", device.getLanPin());
            // Only a failed insert returns false; the update path always returns true.
            if (dbHelper.insertRow("DEVICE", null, values) == INVALID_ID) {
                return false;
            }
        }
        return true;
    }

    /**
     * 当前设备是否存在
     */
    public boolean deviceExists(String deviceId, String userName) {
        // Existence is checked per user, so the same DID can have one row under each user.
        Cursor cursor = dbHelper.queryRaw("select * from DEVICE where DID=? and DUSER=?", new String[] {deviceId, userName});
        boolean exists = false;
        if (cursor.moveToNext()) {
            exists = true;
        }
        cursor.close();
        return exists;
    }

    /**
     * 设置一个设备不可见
     */
    public int hideDevice(String deviceId, String userName) {
        ContentValues values = new ContentValues();
        values.put("ISSHOW", "0");
        // Returns the number of rows changed: 0 when this user has no such device. The row is kept
        // and can be shown again by saveDevice.
        return dbHelper.updateRows("DEVICE", values, "DUSER=? and DID=?", new String[] {userName, deviceId});
    }

    /**
     * 清除所有设备
     */
    public void clearDevices() {
        // No where clause, so every user's devices are deleted.
        dbHelper.deleteRows("DEVICE", (String) null, (String[]) null);
    }

    /**
     * 获取某个用户的所有设备，隐藏的不取
     */
    public List<BaseDevice> getDevices(String userName) {
        List<BaseDevice> list = new ArrayList<BaseDevice>();
        String sql = "select * from DEVICE";
        String[] params = null;
        // With a user name, only that user's visible rows are returned, highest ORDERNO first.
        // With null, the whole table is returned unfiltered, hidden rows included, in no stated
        // order.
        if (userName != null) {
            sql = sql + " where DUSER=? and ISSHOW=? order by ORDERNO desc";
            params = new String[] {userName, "1"};
        }
        Cursor cursor = dbHelper.queryRaw(sql, params);
        readDevices(cursor, list);
        return list;
    }

    /**
     * 获取某一台可见的设备
     */
    public BaseDevice getDevice(String deviceId, String userName) {
        List<BaseDevice> list = new ArrayList<BaseDevice>();
        String sql = "select * from DEVICE";
        String[] params = null;
        if (userName != null) {
            // Only matches rows where ISSHOW is "1". If userName is null, deviceId is also ignored
            // and the first row of the whole table is returned.
            sql = sql + " where DUSER=? and DID=? and ISSHOW=?";
            params = new String[] {userName, deviceId, "1"};
        }
        Cursor cursor = dbHelper.queryRaw(sql, params);
        readDevices(cursor, list);
        // Null when no row matched.
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * 获取某一台设备，包括隐藏的
     */
    public BaseDevice getDeviceByDid(String deviceId, String userName) {
        List<BaseDevice> list = new ArrayList<BaseDevice>();
        String sql = "select * from DEVICE";
        String[] params = null;
        if (userName != null) {
            // Like getDevice, but without the ISSHOW filter, so hidden devices are found too.
            sql = sql + " where DUSER=? and DID=?";
            params = new String[] {userName, deviceId};
        }
        Cursor cursor = dbHelper.queryRaw(sql, params);
        readDevices(cursor, list);
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * 从游标中获取设备列表
     */

    public void readDevices(Cursor cursor, List<BaseDevice> list) {
        // NEW and ISDEFAULT are stored as text and become true only for exactly "1". The cursor is
        // always closed. If an exception occurs, the devices read before it stay in the list.
        try {
            while (cursor.moveToNext()) {
                BaseDevice device = new BaseDevice();
                device.setDeviceId(cursor.getString(cursor.getColumnIndex("DID")));
                device.setName(cursor.getString(cursor.getColumnIndex("NAME")));
                device.setModelId(cursor.getString(cursor.getColumnIndex("MODEL")));
                device.setFirstShow("1".equals(cursor.getString(cursor.getColumnIndex("NEW"))));
                device.setDefaultDevice("1".equals(cursor.getString(cursor.getColumnIndex("ISDEFAULT"))));
                device.setPid(cursor.getString(cursor.getColumnIndex("PID")));
                device.setResVersion(cursor.getString(cursor.getColumnIndex("VERSION")));
                // ORDERNO is read as an int, matching the int put by updateDeviceOrder.
                device.setOrder(cursor.getInt(cursor.getColumnIndex("ORDERNO")));
                device.setLanPin(cursor.getString(cursor.getColumnIndex("LANPIN")));
                list.add(device);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    /**
     * 更新某台设备信息
     * 
     * @param deviceId 指定需要更新的设备
     * @param values 更新的数据
     * @param userName 持有该设备的用户
     */
    public void updateDevice(String deviceId, ContentValues values, String userName) {
        // The bind order is userName, then deviceId, to match "DUSER=? and DID=?".
        dbHelper.updateRows("DEVICE", values, "DUSER=? and DID=?", new String[] {userName, deviceId});
    }

    /**
     * 更新某台设备排序
     */
    public void updateDeviceOrder(String deviceId, int order, String userName) {
        ContentValues values = new ContentValues();
        // Only ORDERNO changes. getDevices sorts by this value in descending order.
        values.put("ORDERNO", order);
        updateDevice(deviceId, values, userName);
    }

    /**
     * 添加一个组
     */
    public void addGroup(String id, String name, String userName) {
        // 先删除该记录
        removeGroup(id, userName);

        // removeGroup has already run, so each user and group id has at most one row; adding an
        // existing id replaces its name.
        ContentValues values = new ContentValues();
        values.put("GUSER", userName);
        values.put("GID", id);
        values.put("NAME", name);
        dbHelper.insertRow("GROUP_TABLE", null, values);
    }

    /**
     * 删除一个组
     */
    public void removeGroup(String id, String userName) {
        // Only the group row is deleted; its device entries in MAP are kept.
        dbHelper.deleteRows("GROUP_TABLE", "GUSER=? and GID=?", new String[] {userName, id});
    }

    /**
     * 清除某个用户的所有组
     */
    public void clearGroups(String userName) {
        // Group rows only. Device memberships in MAP are not cleared here.
        dbHelper.deleteRows("GROUP_TABLE", "GUSER=?", new String[] {userName});
    }

    /**
     * 加载组
     */
    public void loadGroups(String userName) {
        // With a null user the GroupList cache is left as it is. Otherwise the cache is emptied
        // first, so it then holds exactly this user's stored groups.
        if (userName == null) {
            return;
        }
        // 清除列表
        GroupList.getInstance().clearGroups();

        // 然后从DB读取
        Cursor cursor = dbHelper.queryRows("GROUP_TABLE", null, "GUSER=?", new String[] {userName}, null, null, null);
        while (cursor.moveToNext()) {
            DeviceFilter filter = new DeviceFilter();
            // GID is stored as text and parsed back into the filter's int type, so it must hold
            // integer text or Integer.valueOf throws.
            filter.setType(Integer.valueOf(cursor.getString(cursor.getColumnIndex("GID"))));
            filter.setKeyword(cursor.getString(cursor.getColumnIndex("NAME")));
            // Runs one extra MAP query per group to load its device ids.
            filter.setSelectedItems(getGroupDevices(cursor.getString(cursor.getColumnIndex("GID")), userName));
            // 最后，将过滤器添转入管理器
            GroupList.getInstance().addGroup(filter);
        }
        cursor.close();

    }

    /**
     * 更新组名称
     */
    public void updateGroupName(String id, String name, String userName) {
        // Renames one group of the given user; a group id the user does not have changes nothing.
        ContentValues values = new ContentValues();
        values.put("NAME", name);
        dbHelper.updateRows("GROUP_TABLE", values, "GUSER=? and GID=?", new String[] {userName, id});
    }

    /**
     * 保存一组分组，先清除DB，逐一插入列表元素
     */
    public void saveGroups(ArrayList<DeviceFilter> groups, String userName) {
        // Replaces every group row for the user with the given list, storing each filter's int
        // type as text in GID. groups must not be null. MAP memberships are left untouched.
        clearGroups(userName);
        for (DeviceFilter filter : groups) {
            addGroup(String.valueOf(filter.getType()), filter.getKeyword(), userName);
        }
    }

    /**
     * 保存某个分组的设备，先清除原有的
     */
    public void saveGroupDevices(int groupId, HashSet<String> set, String userName) {
        // The group's old members are always removed first, so a null set simply empties the
        // group.
        removeGroupDevices(groupId, userName);
        if (set == null) {
            return;
        }
        for (String deviceId : set) {
            addDeviceToGroup(groupId, deviceId, userName);
        }
    }

    /**
     * 添加设备到分组
     */
    public void addDeviceToGroup(int groupId, String deviceId, String userName) {
        ContentValues values = new ContentValues();
        values.put("MUSER", userName);
        values.put("GROUPID", groupId);
        values.put("DEVICEID", deviceId);
        // One MAP row per device. The set passed to saveGroupDevices keeps the ids unique.
        dbHelper.insertRow("MAP", null, values);
    }

    /**
     * 清除某个分组的设备
     */
    public void removeGroupDevices(int groupId, String userName) {
        // The int group id is bound as text, so it matches the String ids that getGroupDevices
        // receives.
        dbHelper.deleteRows("MAP", "MUSER=? and GROUPID=?", new String[] {userName, String.valueOf(groupId)});
    }

    /**
     * 获取某个分组的设备
     */
    public HashSet<String> getGroupDevices(String groupId, String userName) {
        // Returns an empty set when the group has no members; duplicate DEVICEID rows are
        // collapsed into one.
        Cursor cursor = dbHelper.queryRows("MAP", null, "MUSER=? and GROUPID=?", new String[] {userName, groupId}, null, null, null);
        HashSet<String> map = new HashSet<String>();
        while (cursor.moveToNext()) {
            map.add(cursor.getString(cursor.getColumnIndex("DEVICEID")));
        }
        cursor.close();
        return map;
    }

    /**
     * Inserts one COMMON_DATA row from a JSON object and returns JSON text: {"code":0} on success,
     * {"code":1} on failure.
     */
    public String insertCommonData(JSONObject data) {
        Iterator<String> iterator = data.keys();
        ContentValues values = new ContentValues();
        JSONObject response = new JSONObject();
        try {
            // code starts at 0 and is switched to 1 on any failure below.
            response.put("code", 0);
            while (iterator.hasNext()) {
                String colName = iterator.next();
                // Every JSON key becomes a column name and its value is stored as a string. For
                // example, {"DATA_TYPE":"a","DATA1":5} stores DATA1 as "5".
                values.put(colName, data.getString(colName));
            }
            if (dbHelper.insertRow("COMMON_DATA", null, values) == INVALID_ID) {
                Logger.d(TAG, "配置文件添加数据失败");
                response.put("code", 1);
            }
        } catch (JSONException e) {
            Logger.d(TAG, "配置文件添加数据失败");
            try {
                response.put("code", 1);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        return response.toString();
    }

    /**
     * Deletes the row with the given ID. The result is {"code":0} if any row was removed,
     * otherwise {"code":1}.
     */
    public String deleteCommonData(String id) {
        JSONObject response = new JSONObject();
        int rowDeleted = dbHelper.deleteRows("COMMON_DATA", "ID=?", new String[] {id});
        try {
            if (rowDeleted > 0) {
                response.put("code", 0);
            } else {
                response.put("code", 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response.toString();
    }

    /**
     * Updates the COMMON_DATA row named by the object's ID key with its remaining keys, and
     * returns {"code":0} when a row changed or {"code":1} otherwise.
     */
    public String updateCommonData(JSONObject data) {
        Iterator<String> iterator = data.keys();
        ContentValues values = new ContentValues();
        JSONObject response = new JSONObject();
        String dataId = null;
        try {
            while (iterator.hasNext()) {
                String colName = iterator.next();
                // The key is matched case-insensitively, so "ID", "id" or "Id" all select the row
                // and are not written as a column.
                if ("ID".equalsIgnoreCase(colName)) {
                    dataId = data.getString(colName);
                    continue;
                }
                values.put(colName, data.getString(colName));
            }
            int rowUpdated = dbHelper.updateRows("COMMON_DATA", values, "ID=?", new String[] {dataId});
            if (rowUpdated > 0) {
                response.put("code", 0);
            } else {
                response.put("code", 1);
            }
        } catch (JSONException e) {
            Logger.d(TAG, "配置文件更新数据失败");
            e.printStackTrace();
        }
        return response.toString();
    }

    /**
     * Returns every row of one DATA_TYPE as JSON text: {"code":0,"data":[...],"size":n}, where
     * each entry holds ID, DATA_TYPE and DATA1 to DATA15.
     */
    public String queryCommonData(String dataType, String columnName, String sortOrder) {
        StringBuilder builder = new StringBuilder();
        builder.append("select * from ").append("COMMON_DATA").append(" where ").append("DATA_TYPE").append("=?");
        // Without a column name, no order is applied. With one, the name is quoted and the
        // direction is reduced to asc or desc.
        if (columnName != null) {

            sortOrder = normalizeSortOrder(sortOrder);
            builder.append(" order by ").append(quoteIdentifier(columnName)).append(" ").append(sortOrder);
        }
        // A null dataType is bound as the text "null".
        Cursor cursor = dbHelper.queryRaw(builder.toString(), new String[] {String.valueOf(dataType)});
        JSONArray commonData = new JSONArray();
        JSONObject response = new JSONObject();
        try {
            response.put("code", 0);
            while (cursor.moveToNext()) {
                JSONObject perData = new JSONObject();
                perData.put("ID", cursor.getString(cursor.getColumnIndex("ID")));
                perData.put("DATA_TYPE", cursor.getString(cursor.getColumnIndex("DATA_TYPE")));
                perData.put("DATA1", cursor.getString(cursor.getColumnIndex("DATA1")));
                perData.put("DATA2", cursor.getString(cursor.getColumnIndex("DATA2")));
                perData.put("DATA3", cursor.getString(cursor.getColumnIndex("DATA3")));
                perData.put("DATA4", cursor.getString(cursor.getColumnIndex("DATA4")));
                perData.put("DATA5", cursor.getString(cursor.getColumnIndex("DATA5")));
                perData.put("DATA6", cursor.getString(cursor.getColumnIndex("DATA6")));
                perData.put("DATA7", cursor.getString(cursor.getColumnIndex("DATA7")));
                perData.put("DATA8", cursor.getString(cursor.getColumnIndex("DATA8")));
                perData.put("DATA9", cursor.getString(cursor.getColumnIndex("DATA9")));
                perData.put("DATA10", cursor.getString(cursor.getColumnIndex("DATA10")));
                perData.put("DATA11", cursor.getString(cursor.getColumnIndex("DATA11")));
                perData.put("DATA12", cursor.getString(cursor.getColumnIndex("DATA12")));
                perData.put("DATA13", cursor.getString(cursor.getColumnIndex("DATA13")));
                perData.put("DATA14", cursor.getString(cursor.getColumnIndex("DATA14")));
                perData.put("DATA15", cursor.getString(cursor.getColumnIndex("DATA15")));
                commonData.put(perData);
            }
            response.put("data", commonData);
            // size is a JSON number equal to the number of rows in data.
            response.put("size", commonData.length());
        } catch (JSONException e) {
            Logger.d(TAG, "配置文件查询数据失败");
            try {
                response.put("code", 1);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return response.toString();
    }

    /**
     * Same query as queryCommonData, but only the first row after ordering is returned. For
     * example, columnName DATA1 with "desc" returns the row with the largest DATA1.
     */
    public String queryFirstCommonData(String dataType, String columnName, String sortOrder) {
        StringBuilder builder = new StringBuilder();
        builder.append("select * from ").append("COMMON_DATA").append(" where ").append("DATA_TYPE").append("=?");
        if (columnName != null) {
            sortOrder = normalizeSortOrder(sortOrder);
            builder.append(" order by ").append(quoteIdentifier(columnName)).append(" ").append(sortOrder);
        }
        Cursor cursor = dbHelper.queryRaw(builder.toString(), new String[] {String.valueOf(dataType)});
        JSONObject response = new JSONObject();
        try {
            response.put("code", 0);
            if (cursor.moveToNext()) {
                JSONObject perData = new JSONObject();
                perData.put("ID", cursor.getString(cursor.getColumnIndex("ID")));
                perData.put("DATA_TYPE", cursor.getString(cursor.getColumnIndex("DATA_TYPE")));
                perData.put("DATA1", cursor.getString(cursor.getColumnIndex("DATA1")));
                perData.put("DATA2", cursor.getString(cursor.getColumnIndex("DATA2")));
                perData.put("DATA3", cursor.getString(cursor.getColumnIndex("DATA3")));
                perData.put("DATA4", cursor.getString(cursor.getColumnIndex("DATA4")));
                perData.put("DATA5", cursor.getString(cursor.getColumnIndex("DATA5")));
                perData.put("DATA6", cursor.getString(cursor.getColumnIndex("DATA6")));
                perData.put("DATA7", cursor.getString(cursor.getColumnIndex("DATA7")));
                perData.put("DATA8", cursor.getString(cursor.getColumnIndex("DATA8")));
                perData.put("DATA9", cursor.getString(cursor.getColumnIndex("DATA9")));
                perData.put("DATA10", cursor.getString(cursor.getColumnIndex("DATA10")));
                perData.put("DATA11", cursor.getString(cursor.getColumnIndex("DATA11")));
                perData.put("DATA12", cursor.getString(cursor.getColumnIndex("DATA12")));
                perData.put("DATA13", cursor.getString(cursor.getColumnIndex("DATA13")));
                perData.put("DATA14", cursor.getString(cursor.getColumnIndex("DATA14")));
                perData.put("DATA15", cursor.getString(cursor.getColumnIndex("DATA15")));
                response.put("data", perData);
                // Here size is the string "1" or "0", not a number, and data is absent when
                // nothing matched.
                response.put("size", "1");
            } else {
                response.put("size", "0");
            }
        } catch (JSONException e) {
            Logger.d(TAG, "配置文件查询数据失败");
            try {
                response.put("code", 1);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return response.toString();
    }

    /**
     * Returns null when the SERVER table is empty; otherwise only the first row's two addresses
     * are read.
     */
    public HashMap<String, String> getServerAddrs() {
        HashMap<String, String> serverAddrs = null;
        Cursor cursor = dbHelper.queryRaw("select * from SERVER", null);
        if (cursor.moveToNext()) {
            serverAddrs = new HashMap<String, String>();
            serverAddrs.put("API_ADDR", cursor.getString(cursor.getColumnIndex("API_ADDR")));
            serverAddrs.put("LOGIN_ADDR", cursor.getString(cursor.getColumnIndex("LOGIN_ADDR")));
        }
        cursor.close();
        return serverAddrs;
    }

    /**
     * Keeps the table at a single logical row: if any row exists, every row is updated; otherwise
     * one row is inserted.
     */
    public void saveServerAddrs(String apiAddr, String loginAddr) {
        Cursor cursor = dbHelper.queryRaw("select * from SERVER", null);
        ContentValues values = new ContentValues();
        values.put("API_ADDR", apiAddr);
        values.put("LOGIN_ADDR", loginAddr);

        if (cursor.moveToNext()) {
            dbHelper.updateRows("SERVER", values, null, null);
        } else {
            dbHelper.insertRow("SERVER", null, values);
        }
        cursor.close();
    }

    /**
     * 记录当前获取的步数
     * 
     * @param currentSteps 当前获取到的步数，注意:这个值不能精确到每一天的值
     * @param currentDate 当前日期
     */
    public void recordStep(int currentSteps, String currentDate) {
        // Rows are keyed by date text, so currentDate must use the same format as getTodaySteps
        // ("yyyy-MM-dd") or today's total will not find the row.
        Cursor cursor = dbHelper.queryRaw("select * from STEP_COUNT where STEP_DATE = ?", new String[] {currentDate});
        if (cursor.moveToNext()) {
            // STEP_BEGIN is the counter reading at the first call of the day, STEP_END the latest
            // reading taken, and STEP_RESET the number of large counter drops seen that day.
            int stepBegin = cursor.getInt(cursor.getColumnIndex("STEP_BEGIN"));
            int stepEnd = cursor.getInt(cursor.getColumnIndex("STEP_END"));
            int stepReset = cursor.getInt(cursor.getColumnIndex("STEP_RESET"));
            cursor.close();
            Logger.log(TAG, "step=" + currentSteps + "  stepEnd=" + stepEnd + " reset=" + stepReset);
            // 正常情况,跟数据库比较大
            if (currentSteps > stepEnd) {
                // A reading above STEP_END moves the day forward. For example, with STEP_BEGIN
                // 5000 and a reading of 5300, STEP becomes 300 and STEP_END becomes 5300.
                ContentValues values = new ContentValues();
                // 当天没有重启过手机
                if (stepReset == 0) {
                    // After any drop (STEP_RESET > 0), STEP is frozen at its last value and only
                    // STEP_END keeps following the counter.
                    values.put("STEP", currentSteps - stepBegin);
                }
                // 如果重启过了，就不需要更新步数，但是要更新STEP_END对应的值
                values.put("STEP_END", currentSteps);
                Logger.log(TAG, "step>stepBegin,update value:" + values.toString());
                // Updates this date's row with the new STEP_END, plus STEP while no drop has been
                // seen.
                dbHelper.updateRows("STEP_COUNT", values, "STEP_DATE = ?", new String[] {currentDate});

            } else if (currentSteps < stepEnd && (stepEnd - currentSteps) > 10) {
                // A reading more than 10 below STEP_END counts as a counter reset. For example,
                // STEP_END 5300 and a reading of 40 store STEP_END 40 and increment STEP_RESET. A
                // reading equal to STEP_END, or at most 10 below it, changes nothing.
                ContentValues values = new ContentValues();
                values.put("STEP_END", currentSteps);
                values.put("STEP_RESET", stepReset + 1);
                Logger.log(TAG, "step<stepBegin,update value:" + values.toString());
                int rows = dbHelper.updateRows("STEP_COUNT", values, "STEP_DATE = ?", new String[] {currentDate});
                // 如果是重启过的第一次，就不需要记录重启时的结束时间，因为在不重启的情况下，STEP在更新的时候已经记录
                if (stepReset > 0 && rows > 0) {
                    // From the second drop onward, the STEP_END reached before this drop is saved
                    // as a separate reboot row, so getTodaySteps can add it. The first drop needs
                    // no such row because STEP already holds the steps taken before it.
                    ContentValues rebootValues = new ContentValues();
                    rebootValues.put("STEP_DATE", currentDate);
                    rebootValues.put("STEP", stepEnd);
                    Logger.log(TAG, "step>stepBegin,添加重启记录:" + rebootValues.toString());
                    dbHelper.insertRow("STEP_COUNT_WHEN_REBOOT", null, rebootValues);
                }
            }
        } else {
            // No row yet for this date: the first reading becomes STEP_BEGIN, with no drops
            // recorded.
            cursor.close();
            // 新的一天第一次获取步数,插入数据库
            ContentValues values = new ContentValues();
            values.put("STEP_DATE", currentDate);
            values.put("STEP_BEGIN", currentSteps);
            values.put("STEP_RESET", 0);
            // STEP starts at 1 and is replaced by currentSteps - STEP_BEGIN on the next higher
            // reading.
            values.put("STEP", 1);
            dbHelper.insertRow("STEP_COUNT", null, values);

        }
    }

    /**
     * 获取今天的步数
     */
    public int getTodaySteps() {

        // Uses the same date text format that recordStep rows must be stored with.
        String currentDate = CommonUtils.formatCurrentDate("yyyy-MM-dd");
        Cursor cursor = dbHelper.queryRaw("select * from STEP_COUNT where STEP_DATE = ?", new String[] {currentDate});
        if (cursor.moveToNext()) {
            int stepEnd = cursor.getInt(cursor.getColumnIndex("STEP_END"));
            int stepReset = cursor.getInt(cursor.getColumnIndex("STEP_RESET"));
            int stepValue = cursor.getInt(cursor.getColumnIndex("STEP"));
            cursor.close();
            // 如果当天没有重启过，STEP中的值就是当天的总和
            if (stepReset == 0) {
                // With no drop, STEP is already currentSteps - STEP_BEGIN for the day.
                return stepValue;
            }
            // 如果当天重启了一次，第一次STEP代表了当天起床到重启的步数，就需要在STEP的基础上加上STEP_END的值就是STEP中的新值
            else if (stepReset == 1) {
                // After one drop, STEP holds the steps before the drop and STEP_END the steps
                // counted since. For example, 300 before and 200 after gives 500.
                return stepValue + stepEnd;
            } else {
                // After two or more drops, the STEP_END values saved at each later drop are summed
                // and added. For example, 300 + 150 (current STEP_END) + 200 (saved) gives 650.
                cursor = dbHelper.queryRaw("select sum(STEP) from STEP_COUNT_WHEN_REBOOT where STEP_DATE = ?", new String[] {currentDate});
                if (cursor.moveToNext()) {
                    int sum = cursor.getInt(0);
                    cursor.close();
                    return stepValue + stepEnd + sum;
                }
            }
        }
        cursor.close();
        // No row for today gives 0.
        return 0;
    }

    /**
     * 保存所有资讯
     */
    public void saveNews(List<LatestNews> newsList, String userName) {
        // 将列表按照顺序插入，所以逆序插入
        for (int i = newsList.size() - 1; i >= 0; i--) {
            // Iterates from the last item to the first, so list item 0 is inserted last and its
            // save time is no earlier than the others'. That keeps it in front when getNews breaks
            // order-number ties by newest save time.
            LatestNews news = newsList.get(i);
            ContentValues values = new ContentValues();
            values.put("INFOR_ID", news.getId());
            values.put("INFOR_TITLE", news.getTitle());
            values.put("INFOR_URL", news.getUrl());
            values.put("INFOR_TIME", news.getTime());
            values.put("INFOR_FLAG", userName);
            // The save time is milliseconds as text, used only as a secondary sort key in getNews.
            values.put("INFOR_SAVE_TIME", String.valueOf(System.currentTimeMillis()));
            values.put("INFOR_RESOURCE", news.getResource());
            values.put("INFOR_ORDER_NO", news.getOrderNo());
            dbHelper.insertRow("INFORMATION", null, values);
        }
    }

    /**
     * 更新资讯，先清除DB，再保存列表
     */
    public void replaceNews(List<LatestNews> newsList, String userName, int count) {
        // Deletes all of this user's news before saving the new list. The count argument is not
        // used by this method.
        dbHelper.deleteRows("INFORMATION", "INFOR_FLAG=?", new String[] {userName});
        saveNews(newsList, userName);
    }

    /**
     * 获取一组资讯
     */
    public List<LatestNews> getNews(String userName) {
        List<LatestNews> newsList = new ArrayList<LatestNews>();
        // Sorted by order number ascending, then by save time with the newest first.
        Cursor cursor = dbHelper.queryRaw("select * from INFORMATION where INFOR_FLAG = ? " + "order by INFOR_ORDER_NO asc,INFOR_SAVE_TIME desc", new String[] {userName});
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("INFOR_ID"));
            String title = cursor.getString(cursor.getColumnIndex("INFOR_TITLE"));
            String url = cursor.getString(cursor.getColumnIndex("INFOR_URL"));
            String time = cursor.getString(cursor.getColumnIndex("INFOR_TIME"));
            String resource = cursor.getString(cursor.getColumnIndex("INFOR_RESOURCE"));
            int orderNo = cursor.getInt(cursor.getColumnIndex("INFOR_ORDER_NO"));
            // Each item is rebuilt with the queried user name. The save time column is only used
            // for sorting and is not read into the item.
            LatestNews news = new LatestNews(title, time, url, id, userName, resource, orderNo);
            newsList.add(news);
        }
        cursor.close();
        return newsList;
    }

    /**
     * 将某张表的所有行打印到日志
     */
    public void dumpTable(String tableName) {
        // The table name is placed into the SQL text directly.
        Cursor cursor = dbHelper.queryRaw("select * from " + tableName, null);
        while (cursor.moveToNext()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Each cell is written according to its storage type. Blob cells fall through to
                // the default branch and are left out of the line.
                switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_STRING:
                    sb.append(cursor.getString(i)).append(", ");
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    // A null cell is logged as blank space, so it still keeps its position in the
                    // line.
                    sb.append("  ").append(", ");
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    sb.append(cursor.getFloat(i)).append(", ");
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    sb.append(cursor.getInt(i)).append(", ");
                    break;
                default:
                    break;
                }
            }
            // Removes the trailing ", " left by the last written cell before the row is logged.
            sb.delete(sb.length() - 2, sb.length());
            Logger.log(TAG, sb.toString());
        }
        cursor.close();
    }

}

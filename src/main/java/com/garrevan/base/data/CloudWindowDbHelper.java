/*
 * Owns the app's SQLite database: it builds the ten tables on first run, migrates older schemas
 * one step at a time in onUpgrade, and wraps insert, update, delete and query calls. Those
 * wrappers share one cached SQLiteDatabase in the database field. Before each call,
 * ensureDatabaseOpen opens or reopens it through the synchronized getWritableDatabase and
 * getReadableDatabase overrides, so callers need not open the database themselves. Table and
 * column names come from DbConstants, which the class implements so it can use them unqualified.
 * Cursors returned by the query methods are the caller's to close.
 */
package com.garrevan.base.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrevan.base.util.Logger;

public class CloudWindowDbHelper extends SQLiteOpenHelper implements
		DbConstants {

	private static final String TAG = CloudWindowDbHelper.class.getSimpleName();

	/**
	 * The one handle every wrapper method reuses. It is replaced when it is null or closed, or for
	 * writes when it is read-only, so a read may run on a cached writable handle.
	 */
	private SQLiteDatabase database;

	/**
	 * Uses the default file name and DATABASE_VERSION, so opening it runs onCreate or onUpgrade
	 * against version 11.
	 */
	public CloudWindowDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Lets a caller pick another file and version. A version above 11 runs every step that applies
	 * and then drops and recreates all tables, because the step chain stops at 11.
	 */
	public CloudWindowDbHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	/**
	 * Builds the full current schema, with each table already holding every column the upgrade
	 * steps add, so a fresh install needs no ALTER statements.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createUserTable(db);
		createMsgTable(db);
		createDeviceTable(db);
		createGroupTable(db);
		createMapTable(db);
		createCommonDataTable(db);
		createServerTable(db);
		createStepCountTable(db);
		createStepCountRebootTable(db);
		createInformationTable(db);
	}

	/**
	 * Upgrades the schema one version at a time. If the new version is not
	 * reached that way, all tables are dropped and created again.
	 *
	 * @param db         The database.
	 * @param oldVersion The old database version.
	 * @param newVersion The new database version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.info(TAG, "onUpgrade:oldVersion=" + oldVersion + " newVersion="
				+ newVersion);
		// Kept because oldVersion is advanced as each step runs, while the later steps need the
		// version the file really had.
		final int storedVersion = oldVersion;

		// Each block raises oldVersion by one, so the blocks run in sequence: a version 5 database
		// runs the 5, 6, 7, 8, 9 and 10 steps and ends at 11.
		if (oldVersion == 2) {
			createCommonDataTable(db);
			oldVersion = 3;
		}

		if (oldVersion == 3) {
			// Adds ISSHOW, then marks every existing device as shown by writing 1 to each row,
			// keyed on ID.
			db.execSQL("ALTER TABLE DEVICE ADD COLUMN " + DEVICE_IS_SHOW);
			String sql = "select * from DEVICE";
			Cursor c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				String deviceId = c.getString(c.getColumnIndex(DEVICE_ID));
				ContentValues cv = new ContentValues();
				cv.put(DEVICE_IS_SHOW, 1);
				db.update(DEVICE_TABLE, cv, DEVICE_ID + "=?",
						new String[]{deviceId});
			}
			c.close();

			// USER is created here with UID already in it, which is why the version 6 step alters
			// USER only when the file started at 4 or later.
			createUserTable(db);
			oldVersion = 4;
		}

		if (oldVersion == 4) {
			createGroupTable(db);
			createMapTable(db);
			oldVersion = 5;
		}

		if (oldVersion == 5) {
			db.execSQL("ALTER TABLE DEVICE ADD COLUMN " + DEVICE_ORDER_NO);
			oldVersion = 6;
		}

		if (oldVersion == 6) {
			// Skipped for files that started at 3 or below, because their USER table was just
			// built with UID and adding the column again would fail as a duplicate.
			if (storedVersion >= 4) {
				db.execSQL("ALTER TABLE USER ADD COLUMN " + USER_UID
						+ " varchar(255)");
			}
			oldVersion = 7;
		}

		if (oldVersion == 7) {
			db.execSQL("ALTER TABLE DEVICE ADD COLUMN " + DEVICE_LANPIN
					+ " varchar(50)");
			oldVersion = 8;
		}

		if (oldVersion == 8) {
			createServerTable(db);
			oldVersion = 9;
		}

		if (oldVersion == 9) {
			createStepCountTable(db);
			createStepCountRebootTable(db);
			createInformationTable(db);
			db.execSQL("ALTER TABLE MSG ADD COLUMN " + MSG_IMAGE
					+ " varchar(100)");
			oldVersion = 10;
		}
		if (oldVersion == 10) {
			Logger.info(TAG, "upgradeVersion to 11");
			// INFORMATION created in the version 9 step already has INFOR_ORDER_NO, so only files
			// that started at 10 get the ALTER.
			if (storedVersion >= 10) {
				addInformationOrderNoColumn(db);
			}
			oldVersion = 11;
		}
		// Reached when oldVersion matched no step, for example 1, which stays at 1, or when
		// newVersion is past 11. All stored data is lost and onCreate rebuilds the schema.
		if (oldVersion != newVersion) {
			db.execSQL("drop table if exists MSG");
			db.execSQL("drop table if exists DEVICE");
			db.execSQL("drop table if exists COMMON_DATA");
			db.execSQL("drop table if exists USER");
			db.execSQL("drop table if exists MAP");
			db.execSQL("drop table if exists GROUP_TABLE");
			db.execSQL("drop table if exists SERVER");
			db.execSQL("drop table if exists STEP_COUNT");
			db.execSQL("drop table if exists STEP_COUNT_WHEN_REBOOT");
			db.execSQL("drop table if exists INFORMATION");
			onCreate(db);
		}
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		// Reopens when there is no handle, when the handle was closed (for instance by close()),
		// or when it was opened read-only, so a write never gets a read-only handle that
		// getReadableDatabase cached earlier.
		if (database == null || !database.isOpen() || database.isReadOnly()) {
			database = super.getWritableDatabase();
		}

		return database;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		// Any open handle is reused, writable or not; only a null or closed handle is replaced.
		if (database == null || !database.isOpen()) {
			database = super.getReadableDatabase();
		}

		return database;
	}

	/**
	 * Called first by every wrapper method. With write true, a closed handle is opened writable,
	 * and the second check swaps an open read-only handle for a writable one.
	 */
	private void ensureDatabaseOpen(boolean write) {
		if (database == null || !database.isOpen()) {
			if (write) {
				getWritableDatabase();
			} else {
				getReadableDatabase();
			}
		}

		if (database != null && write && database.isReadOnly()) {
			getWritableDatabase();
		}
	}

	protected void createUserTable(SQLiteDatabase db) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("create table ").append(USER_TABLE).append("(");
		sqlBuilder.append(USER_USERNAME).append(" varchar(16),");
		sqlBuilder.append(USER_UID).append(" varchar(64),");
		sqlBuilder.append(USER_TELEPHONE).append(" varchar(14),");
		sqlBuilder.append(USER_NICKNAME).append(" varchar(16),");
		sqlBuilder.append(USER_PASSWORD).append(" varchar(64),");
		sqlBuilder.append(USER_SUBSCRIBE).append(" varchar(4),");
		sqlBuilder.append(USER_TYPE).append(" varchar(4),");
		sqlBuilder.append(USER_EMAIL).append(" varchar(64),");
		sqlBuilder.append(USER_EXTPROP).append(" varchar(255),");
		sqlBuilder.append(USER_AVATAR).append(" varchar(255)");
		sqlBuilder.append(");");
		db.execSQL(sqlBuilder.toString());
	}

	/**
	 * MSG already includes IMAGE here; older files get it from the version 9 step.
	 */
	protected void createMsgTable(SQLiteDatabase db) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("create table ").append(MSG_TABLE).append("(");
		sqlBuilder.append(MSG_ID).append(" integer PRIMARY KEY autoincrement,");
		sqlBuilder.append(MSG_TITLE).append(" varchar(100),");
		sqlBuilder.append(MSG_DESCRIPTION).append(" varchar(100),");
		sqlBuilder.append(MSG_CONTENT).append(" varchar(1000),");
		sqlBuilder.append(MSG_RECV_TIME).append(" varchar(50),");
		sqlBuilder.append(MSG_DEVICE).append(" varchar(50),");
		sqlBuilder.append(MSG_TYPE).append(" varchar(5),");
		sqlBuilder.append(MSG_LEVEL).append(" varchar(5),");
		sqlBuilder.append(MSG_OFFICIAL_ID).append(" varchar(50),");
		sqlBuilder.append(MSG_IS_READ).append(" varchar(1),");
		sqlBuilder.append(MSG_IMAGE).append(" varchar(100),");
		sqlBuilder.append(MSG_DUSER).append(" varchar(64)");
		sqlBuilder.append(")");
		db.execSQL(sqlBuilder.toString());
	}

	protected void createCommonDataTable(SQLiteDatabase db) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("create table ").append(COMMON_DATA_TABLE)
				.append("(");
		sqlBuilder.append(COMMON_DATA_ID)
				.append(" integer PRIMARY KEY autoincrement,");
		sqlBuilder.append(COMMON_DATA_TYPE).append(" text,");
		sqlBuilder.append(COMMON_DATA1).append(" text,");
		sqlBuilder.append(COMMON_DATA2).append(" text,");
		sqlBuilder.append(COMMON_DATA3).append(" text,");
		sqlBuilder.append(COMMON_DATA4).append(" text,");
		sqlBuilder.append(COMMON_DATA5).append(" text,");
		sqlBuilder.append(COMMON_DATA6).append(" text,");
		sqlBuilder.append(COMMON_DATA7).append(" text,");
		sqlBuilder.append(COMMON_DATA8).append(" text,");
		sqlBuilder.append(COMMON_DATA9).append(" text,");
		sqlBuilder.append(COMMON_DATA10).append(" text,");
		sqlBuilder.append(COMMON_DATA11).append(" text,");
		sqlBuilder.append(COMMON_DATA12).append(" text,");
		sqlBuilder.append(COMMON_DATA13).append(" text,");
		sqlBuilder.append(COMMON_DATA14).append(" text,");
		sqlBuilder.append(COMMON_DATA15).append(" text");
		sqlBuilder.append(")");
		db.execSQL(sqlBuilder.toString());
	}

	/**
	 * ISSHOW, ORDERNO and LANPIN are built in for new installs; older files get them from the 3, 5
	 * and 7 steps.
	 */
	protected void createDeviceTable(SQLiteDatabase db) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("create table ").append(DEVICE_TABLE).append("(");
		sqlBuilder.append(DEVICE_ID)
				.append(" integer PRIMARY KEY autoincrement,");
		sqlBuilder.append(DEVICE_DID).append(" varchar(100),");
		sqlBuilder.append(DEVICE_PID).append(" varchar(100),");
		sqlBuilder.append(DEVICE_DUSER).append(" varchar(100),");
		sqlBuilder.append(DEVICE_MODEL).append(" varchar(100),");
		sqlBuilder.append(DEVICE_NAME).append(" varchar(100),");
		sqlBuilder.append(DEVICE_VERSION).append(" varchar(20),");
		sqlBuilder.append(DEVICE_IS_DEFAULT).append(" varchar(1),");
		sqlBuilder.append(DEVICE_NEW).append(" varchar(1),");
		sqlBuilder.append(DEVICE_IS_SHOW).append(" varchar(1),");
		sqlBuilder.append(DEVICE_ORDER_NO).append(" integer,");
		sqlBuilder.append(DEVICE_LANPIN).append(" varchar(50)");
		sqlBuilder.append(")");
		db.execSQL(sqlBuilder.toString());

	}

	protected void createGroupTable(SQLiteDatabase db) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("create table ").append(GROUP_TABLE).append("(");
		sqlBuilder.append(GROUP_TGID)
				.append(" integer PRIMARY KEY autoincrement,");
		sqlBuilder.append(GROUP_USER).append(" varchar(100),");
		sqlBuilder.append(GROUP_GID).append(" varchar(100),");
		sqlBuilder.append(GROUP_NAME).append(" varchar(100)");
		sqlBuilder.append(")");
		db.execSQL(sqlBuilder.toString());
	}

	protected void createMapTable(SQLiteDatabase db) {

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("create table ").append(MAP_TABLE).append("(");
		sqlBuilder.append(MAP_DEVICE_TID).append(
				" integer PRIMARY KEY autoincrement,");
		sqlBuilder.append(MAP_MUSER).append(" varchar(100),");
		sqlBuilder.append(MAP_DEVICE_ID).append(" varchar(100),");
		sqlBuilder.append(MAP_GROUP_ID).append(" varchar(100)");
		sqlBuilder.append(")");
		db.execSQL(sqlBuilder.toString());
	}

	private void createServerTable(SQLiteDatabase db) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("create table ").append(SERVER_TABLE).append("(");
		sqlBuilder.append(SERVER_API_ADDR).append(" varchar(200),");
		sqlBuilder.append(SERVER_LOGIN_ADDR).append(" varchar(100),");
		sqlBuilder.append(SERVER_LOGIN_PORT).append(" varchar(20)");
		sqlBuilder.append(")");
		db.execSQL(sqlBuilder.toString());
	}

	private void createStepCountTable(SQLiteDatabase db) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("create table ").append(STEP_COUNT_TABLE)
				.append("(");
		sqlBuilder.append(STEP_COUNT_DATE).append(" varchar(20),");
		sqlBuilder.append(STEP_COUNT_BEGIN).append(" integer,");
		sqlBuilder.append(STEP_COUNT_END).append(" integer,");
		sqlBuilder.append(STEP_COUNT_RESET).append(" integer,");
		sqlBuilder.append(STEP_COUNT_STEP).append(" integer");
		sqlBuilder.append(")");
		db.execSQL(sqlBuilder.toString());
	}

	private void createStepCountRebootTable(SQLiteDatabase db) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("create table ").append(STEP_COUNT_REBOOT_TABLE)
				.append("(");
		sqlBuilder.append(STEP_COUNT_DATE).append(" varchar(20),");
		sqlBuilder.append(STEP_COUNT_STEP).append(" integer");
		sqlBuilder.append(")");
		db.execSQL(sqlBuilder.toString());
	}

	private void createInformationTable(SQLiteDatabase db) {
		Logger.info(TAG, "createInformationTable");
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("create table ").append(INFORMATION_TABLE)
				.append("(");
		// INFOR_ID is unique, so inserting a second row with the same id fails and insert returns
		// -1.
		sqlBuilder.append(INFORMATION_ID).append(" varchar(32) unique,");
		sqlBuilder.append(INFORMATION_TITLE).append(" varchar(50),");
		sqlBuilder.append(INFORMATION_TIME).append(" varchar(20),");
		sqlBuilder.append(INFORMATION_URL).append(" varchar(50),");
		sqlBuilder.append(INFORMATION_FLAG).append(" varchar(10),");
		sqlBuilder.append(INFORMATION_SAVE_TIME).append(" varchar(64),");
		sqlBuilder.append(INFORMATION_RESOURCE).append(" varchar(64),");
		sqlBuilder.append(INFORMATION_ORDER_NO).append(" integer");
		sqlBuilder.append(")");
		db.execSQL(sqlBuilder.toString());
	}

	/**
	 * Returns the number of rows removed; as with SQLiteDatabase.delete, a null whereClause
	 * removes every row.
	 */
	public int deleteRows(String tableName, String whereClause,
			String[] whereArgs) {
		ensureDatabaseOpen(true);
		int rows = database.delete(tableName, whereClause, whereArgs);

		return rows;
	}

	/**
	 * Returns the new row id, or -1 when the insert fails, for example on a duplicate INFOR_ID.
	 */
	public long insertRow(String tableName, String nullColumnHack,
			ContentValues values) {
		ensureDatabaseOpen(true);
		long rowId = database.insert(tableName, nullColumnHack, values);

		return rowId;
	}

	public int updateRows(String tableName, ContentValues values,
			String whereClause, String[] whereArgs) {
		ensureDatabaseOpen(true);
		int rows = database.update(tableName, values, whereClause, whereArgs);

		return rows;
	}

	/**
	 * Opens for reading only if nothing is open, so it may run on the writable handle. The caller
	 * must close the Cursor.
	 */
	public Cursor queryRaw(String sql, String[] selectionArgs) {
		ensureDatabaseOpen(false);
		return database.rawQuery(sql, selectionArgs);
	}

	public Cursor queryRows(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		ensureDatabaseOpen(false);
		return database.query(table, columns, selection, selectionArgs,
				groupBy, having, orderBy);
	}

	/**
	 * After this, the cached handle reports closed and the next wrapper call reopens it.
	 */
	@Override
	public synchronized void close() {
		super.close();
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/**
	 * Called only by the version 10 upgrade step.
	 */
	private void addInformationOrderNoColumn(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE INFORMATION ADD COLUMN " + INFORMATION_ORDER_NO
				+ " integer");
	}

}

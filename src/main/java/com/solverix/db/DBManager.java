/*
 * Holds one process-wide SQLiteOpenHelper for solverix.db, so every DBManager, and every Operate
 * class built on one, shares a single database connection. The constructor only creates the
 * helper, under the class lock. The database file and the four tables are created lazily, through
 * onCreate, on the first getDb call.
 */
package com.solverix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：所有的DBManager共用一个SQLiteOpenHelper，也就是同一个数据库连接。
 * 表：stepData（记步）、roadmap和roadmapDetail（跑步路线）、friendChat（好友聊天）。
 */
public class DBManager {
	private static final String DB_NAME = "solverix.db";
	/**
	 * Version passed to SQLiteOpenHelper; a database created with a lower number is passed to
	 * onUpgrade when it is opened.
	 */
	private static final int DB_VERSION = 1;

	private static DBHelper helper;

	public DBManager(Context context) {
		// The application context keeps the static helper from holding on to an Activity, and it
		// makes the identity check below compare like with like.
		Context app = context.getApplicationContext();
		synchronized (DBManager.class) {
			// 整个应用共用一个helper；Application换了（如测试中）才重新创建
			if (helper == null || helper.context != app) {
				helper = new DBHelper(app);
			}
		}
	}

	/**
	 * getWritableDatabase opens the database on first use and runs onCreate when the file does not
	 * exist yet; after that it returns the same open instance.
	 */
	public SQLiteDatabase getDb() {
		return helper.getWritableDatabase();
	}

	private static class DBHelper extends SQLiteOpenHelper {
		private Context context;

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// 列的顺序不能改：StepOperate按位置插入，按下标读取
			db.execSQL("CREATE TABLE stepData (stepId INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " userId INTEGER, runDate INTEGER, totalSteps INTEGER,"
					+ " stepsHour TEXT, isSend TEXT)");
			db.execSQL("CREATE TABLE roadmap (roadmapId INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " userId INTEGER, eventId INTEGER, headId TEXT, isSend TEXT)");
			db.execSQL("CREATE TABLE roadmapDetail (roadmapDetailId INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " roadmapId INTEGER, longitude REAL, latitude REAL, spendTime INTEGER,"
					+ " distance INTEGER, locationTime INTEGER, isSend TEXT)");
			db.execSQL("CREATE TABLE friendChat (friendChatId INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " userId INTEGER, friendUserId INTEGER, name TEXT, content TEXT,"
					+ " headUrl TEXT, sendDate INTEGER, msgCount INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}

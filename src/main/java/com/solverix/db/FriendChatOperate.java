/*
 * Reads and writes the friendChat table through the shared DBManager connection. Each row holds
 * one user and friend pair with the latest message, its time and an unread count. The pair has no
 * unique constraint, so addFriendChat always adds a row, and updateFriendChat is how an existing
 * pair's row is changed. Failures are logged and become an empty map, a null or a no-op.
 */
package com.solverix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solverix.db.entity.FriendChat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Data access for the friendChat table: one row per user and friend, holding the last message.
 * Like StepOperate, every method catches and logs its own exceptions.
 */
public class FriendChatOperate {
	private DBManager dbManager;
	private SQLiteDatabase db;

	public FriendChatOperate(Context context) {
		dbManager = new DBManager(context);
		// The database handle is fetched once here and reused by every method.
		db = dbManager.getDb();
	}

	/**
	 * 用户的所有好友聊天，key为好友的userId，最近的在前
	 */
	public Map<Integer, FriendChat> getFriendChat(String userId) {
		Cursor cursor = null;
		// LinkedHashMap keeps the sendDate-descending order of the query, so iterating the map
		// lists the newest chat first. If two rows share a friendUserId, the later put wins, which
		// is the older row.
		Map<Integer, FriendChat> map = new LinkedHashMap<Integer, FriendChat>();
		try {
			cursor = db.rawQuery("select * from friendChat where userId = ? order by sendDate desc",
					new String[] { userId });
			while (cursor.moveToNext()) {
				FriendChat chat = toFriendChat(cursor);
				map.put(chat.getFriendUserId(), chat);
			}
		} catch (Exception e) {
			Log.e("DBOperate", e.toString());
		} finally {
			if (cursor != null) cursor.close();
		}
		return map;
	}

	/**
	 * 与一个好友的聊天，没有时返回null
	 */
	public FriendChat getFriendChat(String userId, String friendUserId) {
		Cursor cursor = null;
		FriendChat chat = null;
		try {
			cursor = db.rawQuery("select * from friendChat where userId = ? and friendUserId = ?",
					new String[] { userId, friendUserId });
			// Only the first matching row is read; on an empty result moveToNext returns false and
			// chat stays null.
			if (cursor.moveToNext()) {
				chat = toFriendChat(cursor);
			}
		} catch (Exception e) {
			Log.e("DBOperate", e.toString());
		} finally {
			if (cursor != null) cursor.close();
		}
		return chat;
	}

	public void addFriendChat(FriendChat chat) {
		try {
			// Bind arguments follow the order of the column list; a null getter value is bound as
			// SQL NULL.
			db.execSQL("INSERT INTO friendChat (userId, friendUserId, name, content, headUrl,"
					+ " sendDate, msgCount) VALUES (?, ?, ?, ?, ?, ?, ?)",
					new Object[] { chat.getUserId(), chat.getFriendUserId(), chat.getName(),
							chat.getContent(), chat.getHeadUrl(), chat.getSendDate(),
							chat.getMsgCount() });
		} catch (Exception e) {
			Log.e("DBOperate", e.toString());
		}
	}

	/**
	 * 按userId和friendUserId更新
	 */
	public void updateFriendChat(FriendChat chat) {
		try {
			// Matches on the userId and friendUserId pair. When no row matches, nothing changes
			// and no error is raised.
			db.execSQL("update friendChat set name = ?, content = ?, headUrl = ?, sendDate = ?,"
					+ " msgCount = ? where userId = ? and friendUserId = ?",
					new Object[] { chat.getName(), chat.getContent(), chat.getHeadUrl(),
							chat.getSendDate(), chat.getMsgCount(), chat.getUserId(),
							chat.getFriendUserId() });
		} catch (Exception e) {
			Log.e("DBOperate", e.toString());
		}
	}

	/**
	 * Columns are looked up by name, so this mapping does not depend on the column order in CREATE
	 * TABLE.
	 */
	private FriendChat toFriendChat(Cursor cursor) {
		FriendChat chat = new FriendChat();
		chat.setUserId(cursor.getInt(cursor.getColumnIndex("userId")));
		chat.setFriendUserId(cursor.getInt(cursor.getColumnIndex("friendUserId")));
		chat.setName(cursor.getString(cursor.getColumnIndex("name")));
		chat.setContent(cursor.getString(cursor.getColumnIndex("content")));
		chat.setHeadUrl(cursor.getString(cursor.getColumnIndex("headUrl")));
		chat.setSendDate(cursor.getLong(cursor.getColumnIndex("sendDate")));
		chat.setMsgCount(cursor.getInt(cursor.getColumnIndex("msgCount")));
		return chat;
	}
}

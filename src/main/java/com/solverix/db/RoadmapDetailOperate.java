/*
 * Stores runs in roadmap and their recorded points in roadmapDetail, linked by roadmapId, and
 * tracks upload state in isSend. Both inserts write isSend '0'. The not-sent queries read those
 * rows back in insertion order, and updateRoadmapToSend sets a run and all its points to '1' in
 * one transaction. addRoadmap returns nothing, so findLastRoadmap is the way to get the id just
 * assigned.
 */
package com.solverix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solverix.db.entity.Roadmap;
import com.solverix.db.entity.RoadmapDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the roadmap and roadmapDetail tables. isSend is "0" until the run has been
 * uploaded. Like StepOperate, every method catches and logs its own exceptions.
 */
public class RoadmapDetailOperate {
	private DBManager dbManager;
	private SQLiteDatabase db;

	public RoadmapDetailOperate(Context context) {
		dbManager = new DBManager(context);
		db = dbManager.getDb();
	}

	public void addRoadmap(Roadmap roadmap) {
		try {
			// roadmapId is left to AUTOINCREMENT, isSend is written as the literal '0', and the
			// caller gets no id back.
			db.execSQL("INSERT INTO roadmap (userId, eventId, headId, isSend) VALUES (?, ?, ?, '0')",
					new Object[] { roadmap.getUserId(), roadmap.getEventId(), roadmap.getHeadId() });
		} catch (Exception e) {
			Log.e("DBOperate", e.toString());
		}
	}

	/**
	 * 最后插入的路线，没有时返回null
	 */
	public Roadmap findLastRoadmap() {
		// The highest roadmapId is the most recent insert because AUTOINCREMENT ids only grow.
		// There is no userId filter, so this is the latest run of any user.
		List<Roadmap> list = findRoadmaps("select * from roadmap order by roadmapId desc limit 1",
				new String[] {});
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 未上传的路线，按先后顺序
	 */
	public List<Roadmap> findNotSendRoadmap() {
		return findRoadmaps("select * from roadmap where isSend = ? order by roadmapId",
				new String[] { "0" });
	}

	/**
	 * Shared row mapper for both roadmap queries. On an error, the rows read so far are returned
	 * rather than an empty list.
	 */
	private List<Roadmap> findRoadmaps(String sql, String[] args) {
		Cursor cursor = null;
		List<Roadmap> list = new ArrayList<Roadmap>();
		try {
			cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				Roadmap roadmap = new Roadmap();
				roadmap.setRoadmapId(cursor.getInt(cursor.getColumnIndex("roadmapId")));
				int i = cursor.getColumnIndex("userId");
				// userId and eventId stay null for SQL NULL instead of becoming 0, so a run
				// outside an event keeps eventId null.
				roadmap.setUserId(cursor.isNull(i) ? null : cursor.getInt(i));
				i = cursor.getColumnIndex("eventId");
				roadmap.setEventId(cursor.isNull(i) ? null : cursor.getInt(i));
				roadmap.setHeadId(cursor.getString(cursor.getColumnIndex("headId")));
				list.add(roadmap);
			}
		} catch (Exception e) {
			Log.e("DBOperate", e.toString());
		} finally {
			if (cursor != null) cursor.close();
		}
		return list;
	}

	/**
	 * 记下路线截图的路径，读取时为getHeadId()
	 */
	public void updateRoadmapScreen(String roadmapId, String picPath) {
		try {
			// roadmapId is bound as a string; the column's INTEGER affinity makes a value such as
			// '5' match the stored 5.
			db.execSQL("update roadmap set headId = ? where roadmapId = ?",
					new Object[] { picPath, roadmapId });
		} catch (Exception e) {
			Log.e("DBOperate", e.toString());
		}
	}

	/**
	 * 把路线和它的所有点标为已上传
	 */
	public void updateRoadmapToSend(List<Roadmap> roadmapList) {
		try {
			// The transaction makes both updates for every run land together. An exception skips
			// setTransactionSuccessful, so endTransaction rolls all of them back and every run
			// stays unsent.
			db.beginTransaction();
			for (Roadmap roadmap : roadmapList) {
				db.execSQL("update roadmap set isSend = '1' where roadmapId = ?",
						new Object[] { roadmap.getRoadmapId() });
				db.execSQL("update roadmapDetail set isSend = '1' where roadmapId = ?",
						new Object[] { roadmap.getRoadmapId() });
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("DBOperate", e.toString());
		} finally {
			db.endTransaction();
		}
	}

	public void addRoadmapDetail(RoadmapDetail detail) {
		try {
			// isSend always starts as '0'. The point is tied to its run only through the roadmapId
			// value.
			db.execSQL("INSERT INTO roadmapDetail (roadmapId, longitude, latitude, spendTime,"
					+ " distance, locationTime, isSend) VALUES (?, ?, ?, ?, ?, ?, '0')",
					new Object[] { detail.getRoadmapId(), detail.getLongitude(), detail.getLatitude(),
							detail.getSpendTime(), detail.getDistance(), detail.getLocationTime() });
		} catch (Exception e) {
			Log.e("DBOperate", e.toString());
		}
	}

	/**
	 * 一条路线中未上传的点，按记录顺序
	 */
	public List<RoadmapDetail> findNotSendRoadmapDetail(String roadmapId) {
		Cursor cursor = null;
		List<RoadmapDetail> list = new ArrayList<RoadmapDetail>();
		try {
			// Ordering by roadmapDetailId returns points in the order they were inserted.
			cursor = db.rawQuery("select * from roadmapDetail where roadmapId = ? and isSend = ?"
					+ " order by roadmapDetailId", new String[] { roadmapId, "0" });
			while (cursor.moveToNext()) {
				RoadmapDetail detail = new RoadmapDetail();
				detail.setRoadmapDetailId(cursor.getInt(cursor.getColumnIndex("roadmapDetailId")));
				detail.setRoadmapId(cursor.getInt(cursor.getColumnIndex("roadmapId")));
				detail.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
				detail.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
				int i = cursor.getColumnIndex("spendTime");
				// spendTime keeps null for SQL NULL, while distance and locationTime are read as
				// primitives.
				detail.setSpendTime(cursor.isNull(i) ? null : cursor.getInt(i));
				detail.setDistance(cursor.getInt(cursor.getColumnIndex("distance")));
				detail.setLocationTime(cursor.getLong(cursor.getColumnIndex("locationTime")));
				list.add(detail);
			}
		} catch (Exception e) {
			Log.e("DBOperate", e.toString());
		} finally {
			if (cursor != null) cursor.close();
		}
		return list;
	}
}

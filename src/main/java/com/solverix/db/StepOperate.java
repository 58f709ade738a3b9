/*
 * Reads and writes rows of the stepData table through one database handle, taken from DBManager
 * when the object is built. The reads map columns by position, in the order stepId, userId,
 * runDate, totalSteps, stepsHour, isSend. addStep also inserts values by position, so the table
 * layout and these indexes must change together. Each write runs in its own transaction, and each
 * read closes its cursor in finally. Failures are logged and swallowed, so callers only see null,
 * an empty list, zero or an unchanged table.
 */
package com.solverix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solverix.db.entity.StepData;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class StepOperate {
	private DBManager dbManager;
	/**
	 * Shared by every method; it is opened once in the constructor and not closed anywhere in this
	 * class.
	 */
	private SQLiteDatabase db;
	
	public StepOperate(Context context){
		dbManager = new DBManager(context);
		db = dbManager.getDb();
	}
	
	public void addStep(StepData stepData){
		try{
			db.beginTransaction();
			// The leading null fills the first column, stepId; the five bound values must follow
			// the table's remaining column order.
			db.execSQL("INSERT INTO stepData VALUES(null, ?, ?, ?,?,?)", new Object[]{stepData.getUserId(),stepData.getRunDate(),stepData.getTotalSteps(),stepData.getStepsHour(),stepData.getIsSend()});
			// The transaction is marked successful only after the insert returns; if the insert
			// throws, endTransaction in finally discards it.
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			Log.e("DBOperate", e.toString());
		}finally{
			db.endTransaction();
		}
	}
	
	/**
	 * Returns the newest row for the date, the one with the highest stepId, or null if none
	 * matches. An empty or null userId drops the user filter, so a row of any user can match. A
	 * null runDate throws inside the try, is logged, and also yields null.
	 */
	public StepData findStep(Long runDate,String userId){
		Cursor cursor = null;
		StepData step = null;
		try{
			if(StringUtils.isNotEmpty(userId)){
				cursor = db.rawQuery("select * from stepData where runDate = ? and userId = ? order by stepId desc limit 0,1", new String[]{runDate.toString(),userId});
			}else{
				cursor = db.rawQuery("select * from stepData where runDate = ? order by stepId desc limit 0,1", new String[]{runDate.toString()});
			}
			
			// The query is limited to one row, so this loop reads at most one record.
			while(cursor.moveToNext()){
				step = new StepData();
				step.setStepId(cursor.getInt(0));
				step.setUserId(cursor.getInt(1));
				step.setRunDate(cursor.getLong(2));
				step.setTotalSteps(cursor.getInt(3));
				step.setStepsHour(cursor.getString(4));
				step.setIsSend(cursor.getString(5));
				break;
			}
		}catch(Exception e){
			Log.e("DBOperate", e.toString());
		}finally{
			if(cursor != null) cursor.close();
		}
		return step;
	}
	
	/**
	 * Collects every row whose isSend equals "0". It returns an empty list, never null, when
	 * nothing matches or the query fails.
	 */
	public List<StepData> findNotSendStep(){
		Cursor cursor = null;
		List<StepData> stepDatas = new ArrayList<StepData>();
		try{
			cursor = db.rawQuery("select * from stepData where isSend = ?", new String[]{"0"});
			
			while(cursor.moveToNext()){
				StepData step = new StepData();
				step.setStepId(cursor.getInt(0));
				step.setUserId(cursor.getInt(1));
				step.setRunDate(cursor.getLong(2));
				step.setTotalSteps(cursor.getInt(3));
				step.setStepsHour(cursor.getString(4));
				step.setIsSend(cursor.getString(5));
				stepDatas.add(step);
			}
		}catch(Exception e){
			Log.e("DBOperate", e.toString());
		}finally{
			if(cursor != null) cursor.close();
		}
		return stepDatas;
	}
	
	/**
	 * Returns the row with the highest stepId whatever its isSend value, or null when the table is
	 * empty.
	 */
	public StepData findLastSendStep(){
		Cursor cursor = null;
		StepData step = null;
		try{
			cursor = db.rawQuery("select * from stepData order by stepId desc limit 0,1", new String[]{});
			
			while(cursor.moveToNext()){
				step = new StepData();
				step.setStepId(cursor.getInt(0));
				step.setUserId(cursor.getInt(1));
				step.setRunDate(cursor.getLong(2));
				step.setTotalSteps(cursor.getInt(3));
				step.setStepsHour(cursor.getString(4));
				step.setIsSend(cursor.getString(5));
				break;
			}
		}catch(Exception e){
			Log.e("DBOperate", e.toString());
		}finally{
			if(cursor != null) cursor.close();
		}
		return step;
	}
	
	/**
	 * Same lookup as findStep, but returns only totalSteps. A result of 0 can mean no matching
	 * row, a stored 0 or a failure, and callers cannot tell these apart.
	 */
	public int findSteps(Long runDate,String userId){
		Cursor cursor = null;
		int steps = 0;
		try{
			if(StringUtils.isNotEmpty(userId)){
				cursor = db.rawQuery("select * from stepData where runDate = ? and userId = ? order by stepId desc limit 0,1", new String[]{runDate.toString(),userId});
			}else{
				cursor = db.rawQuery("select * from stepData where runDate = ? order by stepId desc limit 0,1", new String[]{runDate.toString()});
			}
			
			while(cursor.moveToNext()){
				steps = cursor.getInt(3);
				break;
			}
		}catch(Exception e){
			Log.e("DBOperate", e.toString());
		}finally{
			if(cursor != null) cursor.close();
		}
		return steps;
	}
	
	/**
	 * Matches on stepId only, so stepData should come from one of the reads above; a null stepId
	 * matches no row. userId and runDate are left as stored.
	 */
	public void updateStepOperate(StepData stepData){
		try{
			db.beginTransaction();
			String sql = "update stepData set totalSteps = ?,stepsHour = ?,isSend = ? where stepId= ?";
			db.execSQL(sql, new Object[]{stepData.getTotalSteps(),stepData.getStepsHour(),stepData.getIsSend(),stepData.getStepId()});
			db.setTransactionSuccessful();
		}catch(Exception e){
			Log.e("DBOperate", e.toString());
		}finally{
			db.endTransaction();
		}
	}
	
	/**
	 * Gives the passed userId to every row whose userId is null; rows that already have a user
	 * keep it.
	 */
	public void updateStepOfLoginUser(String userId){
		try{
			db.beginTransaction();
			String sql = "update stepData set userId = ? where userId is null";
			db.execSQL(sql, new Object[]{userId});
			db.setTransactionSuccessful();
		}catch(Exception e){
			Log.e("DBOperate", e.toString());
		}finally{
			db.endTransaction();
		}
	}
	
}

/*
 * Shows friends' step rankings for day, week and month, each kept in its own pull-to-refresh list
 * with its own listeners, data list, adapter, cursor, page and loading flag. onCreate wires the
 * three tab buttons and the lists. It then fills the day list from the cached day ranking if one
 * exists, or else starts a StepRankLoadThread. fillRankList turns RankUserEntry records into row
 * maps and records each type's cursor, and showDayRank, showWeekRank and showMonthRank then bind
 * or refresh the matching adapter.
 */
package com.solverix.friend.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solverix.R;
import com.solverix.adapter.GroupMemberAdapter;
import com.solverix.bean.rank.RankUserEntry;
import com.solverix.common.activity.BaseActivity;
import com.solverix.friend.data.FriendDataHelper;
import com.solverix.refresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 步数群排行
 */
public class FriendStepRankActivity extends BaseActivity{
	
	public PullToRefreshListView dayListView;  
	public PullToRefreshListView weekListView;  
	public PullToRefreshListView monthListView;  
	public String userId;

	Button totalTab;
	Button groupTab;
	Button groupMemberTab;

	LinearLayout totalPanel;
	LinearLayout groupPanel;
	LinearLayout groupMemberPanel;


	String logTag = "FriendStepRankActivity";

	private View.OnClickListener addClickListener = new StepRankAddClickListener(this);

	private com.solverix.refresh.l dayRefreshListener = new DayRankRefreshListener(this);
	private com.solverix.refresh.l weekRefreshListener = new WeekRankRefreshListener(this);
	private com.solverix.refresh.l monthRefreshListener = new MonthRankRefreshListener(this);
	private AdapterView.OnItemClickListener dayItemClickListener = new DayRankItemClickListener(this);
	private AdapterView.OnItemClickListener weekItemClickListener = new WeekRankItemClickListener(this);
	private AdapterView.OnItemClickListener monthItemClickListener = new MonthRankItemClickListener(this);

	boolean dayLoading = false;
	boolean weekLoading = false;
	boolean monthLoading = false;

	private View.OnClickListener tabClickListener = new RankTabClickListener(this);


	/**
	 * Paging cursors for each ranking, each starting at 1; fillRankList overwrites them according
	 * to each entry's rank type.
	 */
	int dayCursor = 1;
	int weekCursor = 1;
	int monthCursor = 1;


	/**
	 * Row maps for each ranking; the adapters are given these lists, and onDestroy empties them.
	 */
	List dayList = new ArrayList();
	List weekList = new ArrayList();
	List monthList = new ArrayList();

	private GroupMemberAdapter dayAdapter = null;
	private GroupMemberAdapter weekAdapter = null;
	private GroupMemberAdapter monthAdapter = null;

	int dayPage = 1;
	int weekPage = 1;
	int monthPage = 1;
	private void initListViews() {
		dayListView = (PullToRefreshListView)findViewById(R.id.friend_day_refresh_list);
		weekListView = (PullToRefreshListView)findViewById(R.id.friend_week_refresh_list);
		monthListView = (PullToRefreshListView)findViewById(R.id.friend_month_refresh_list);
		dayListView.setMode(com.solverix.refresh.i.BOTH);
		weekListView.setMode(com.solverix.refresh.i.BOTH);
		monthListView.setMode(com.solverix.refresh.i.BOTH);
		dayListView.setOnItemClickListener(dayItemClickListener);
		weekListView.setOnItemClickListener(weekItemClickListener);
		monthListView.setOnItemClickListener(monthItemClickListener);
		dayListView.setOnRefreshListener(dayRefreshListener);
		weekListView.setOnRefreshListener(weekRefreshListener);
		monthListView.setOnRefreshListener(monthRefreshListener);
	}
	final void showDayRank(){
		dayListView.k();
		// The adapter is made once, on the first show, and maps the row keys rank, headUrl,
		// userName and steps to the four views of group_member_item; later shows only notify it
		// that the data changed.
		if(dayAdapter == null){
			dayAdapter = new GroupMemberAdapter(FriendStepRankActivity.this, dayList, R.layout.group_member_item, new String[]{"rank" , "headUrl" , "userName" , "steps"}, new int[]{R.id.group_member_item_rank_tv, R.id.group_member_item_head_iv, R.id.group_member_item_name_tv, R.id.group_member_item_steps_tv});
			dayListView.setAdapter(dayAdapter);
		}else{
			dayAdapter.notifyDataSetChanged();
		}
	}
	final void showWeekRank(){
		weekListView.k();
		if(weekAdapter == null){
			weekAdapter = new GroupMemberAdapter(FriendStepRankActivity.this, weekList, R.layout.group_member_item, new String[]{"rank" , "headUrl" , "userName" , "steps"}, new int[]{R.id.group_member_item_rank_tv, R.id.group_member_item_head_iv, R.id.group_member_item_name_tv, R.id.group_member_item_steps_tv});
			weekListView.setAdapter(weekAdapter);
		}else{
			weekAdapter.notifyDataSetChanged();
		}
	}
	final void showMonthRank(){
		monthListView.k();
		if(monthAdapter == null){
			monthAdapter = new GroupMemberAdapter(FriendStepRankActivity.this, monthList, R.layout.group_member_item, new String[]{"rank" , "headUrl" , "userName" , "steps"}, new int[]{R.id.group_member_item_rank_tv, R.id.group_member_item_head_iv, R.id.group_member_item_name_tv, R.id.group_member_item_steps_tv});
			monthListView.setAdapter(monthAdapter);
		}else{
			monthAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Appends one map per entry to targetList without clearing it, so a caller refreshing from
	 * scratch must clear the list first; a null rankData adds nothing. Each element must be a
	 * RankUserEntry with a non-null rank type, or the cast or the intValue call throws.
	 */
	public void fillRankList(List rankData,List targetList){
		if(rankData == null){
			return;
		}
		for(Iterator<RankUserEntry> it = rankData.iterator(); it.hasNext();){
			RankUserEntry entry = (RankUserEntry) it.next();
			Map map = new HashMap();
			map.put("userId", entry.getUserId());
			map.put("headUrl", entry.getHeadUrl());
			map.put("userName", entry.getUserName());
			map.put("steps", entry.getSteps());
			map.put("rank", entry.getRank());
			//按排行类型(日/周/月)记录翻页游标
			if(entry.getRankType().intValue() == 0){
				// The last entry of each type sets that type's cursor, so three day entries with
				// cursors 5, 6 and 7 leave dayCursor at 7; any other type value changes no cursor.
				dayCursor = entry.getCursor();
			}else if(1 == entry.getRankType().intValue()){
				weekCursor = entry.getCursor();
			}else if(2 == entry.getRankType().intValue()){
				monthCursor = entry.getCursor();
			}
			targetList.add(map);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleTextView.setText(R.string.friend_rank_title);
		rightButton.setImageResource(R.drawable.add);
		rightButton.setOnClickListener(addClickListener);
		// userId is null if it is absent from preferences; it keys the day ranking cache read
		// below.
		userId = preferences.getString("userId", null);
		setContentView(R.layout.friend_step_rank);
		totalPanel = (LinearLayout)findViewById(R.id.total_rank_panel);
		groupPanel = (LinearLayout)findViewById(R.id.group_rank_panel);
		groupMemberPanel = (LinearLayout)findViewById(R.id.group_member_rank_panel);
		totalTab = (Button)findViewById(R.id.total_rank_tab_btn);
		groupTab = (Button)findViewById(R.id.group_rank_tab_btn);
		groupMemberTab = (Button)findViewById(R.id.group_member_rank_tab_btn);
		totalTab.setOnClickListener(tabClickListener);
		groupTab.setOnClickListener(tabClickListener);
		groupMemberTab.setOnClickListener(tabClickListener);
		initListViews();
		List list = FriendDataHelper.getDayRankCache(userId, FriendStepRankActivity.this);
		// With no cached rows, a StepRankLoadThread is started with rank type 0, which matches the
		// day slot in fillRankList, and with dayCursor, which is still 1 here.
		if(list != null && list.size() > 0){
			fillRankList(list, dayList);
			showDayRank();
		}else{
			new StepRankLoadThread(this, "/friend/getTodayStepRank", 0, dayCursor).start();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Emptying the lists drops the row maps held for the adapters once the activity ends.
		if(dayList != null){
			dayList.clear();
		}
		if(weekList != null){
			weekList.clear();
		}
		if(monthList != null){
			monthList.clear();
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button closes the screen, and the superclass still receives every item
		// afterward.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Built at construction, before onCreate runs, so it already exists before any load thread is
	 * started.
	 */
	Handler handler = new StepRankHandler(this);
	
	
	
}

/*
 * Shows friend search results in a pull-to-refresh list. onCreate reads the search key from the
 * "keyStr" intent extra and starts a SearchFriendThread only if the key is not empty. Pause and
 * resume are reported to two analytics agents.
 */
package com.solverix.friend.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.AdapterView;

import com.solverix.R;
import com.solverix.adapter.GroupMemberAdapter;
import com.solverix.common.activity.BaseActivity;
import com.solverix.refresh.PullToRefreshListView;
import com.solverix.util.StringUtil;
import com.stats.agent.StatsAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索结果页
 */
public class FriendSelectResultActivity extends BaseActivity {
	
	PullToRefreshListView refreshListView;
	GroupMemberAdapter adapter;
	int page = 1;
	private com.solverix.refresh.l refreshListener = new SearchResultRefreshListener(this);
	private AdapterView.OnItemClickListener itemClickListener = new SearchResultItemClickListener(this);
	String searchKey;
	List resultList = new ArrayList();
	/**
	 * Can be called from any thread, because the runnable always runs on the UI thread through
	 * runOnUiThread.
	 */
	final void updateUi(){
		runOnUiThread(new SearchResultUiRunnable(this));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_select_result);
		refreshListView = (PullToRefreshListView)findViewById(R.id.search_friend_refresh_list);
		refreshListView.setMode(com.solverix.refresh.i.BOTH);
		refreshListView.setOnItemClickListener(itemClickListener);
		refreshListView.setOnRefreshListener(refreshListener);
		searchKey = getIntent().getStringExtra("keyStr");
		if(StringUtil.isNotEmpty(searchKey)){
			new SearchFriendThread(this).start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatsAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		StatsAgent.onResume(this);
	}
	
	/**
	 * Created with the activity, before onCreate runs, so it already exists when the search thread
	 * is started.
	 */
	Handler handler = new SearchResultHandler(this);
}

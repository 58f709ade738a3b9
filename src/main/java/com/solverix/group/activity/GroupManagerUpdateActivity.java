/*
 * Shows a group's members in a grid and lets the user tap a member to give or take away the
 * manager role. onCreate reads the group id from the launching intent and starts a thread that
 * fetches the member list. The handler's case 0 turns the returned JSON array into maps in the
 * shared list and binds them to the grid. A tap flips the member's flag in the cell and in its
 * map, then starts a second thread that sends the change; the handler's case 1 undoes the map
 * change when the server's resultCode is not "0". Both threads read the signed-in user id from the
 * "solverix" preferences and reach the main thread only through handler messages.
 */
package com.solverix.group.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solverix.R;
import com.solverix.group.adapter.GroupManagerAdapter;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @see(Project) solverix.
 * @see(Package) com.solverix.group.activity
 * @see(Function) 群管理设置.
 */
public class GroupManagerUpdateActivity extends Activity {

    /** log 信息. */
    private static final String TAG = "GroupManagerUpdateActivity";

    /** actionbar. */
    private ActionBar actionBar;

    /** sharedPreferences. */
    private SharedPreferences shared;

    /** 群成员头像 gridview. */
    private GridView memberHeadGv;

    /** 群id. */
    private String groupId;

    /** 初始化. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.group_manager_update);
        // 初始化actionbar.
        // 获取actionbar
        actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(
            R.drawable.actionbar_bg));
        // The same preferences file holds the user id read by both threads and is passed to every
        // request.
        shared = getSharedPreferences("solverix", MODE_PRIVATE);

        // 群成员头像gv.
        memberHeadGv = (GridView) findViewById(R.id.group_member_head_list_gv);
        // The grid has no adapter yet, so no cell can be clicked until the handler's case 0 sets
        // one.
        memberHeadGv.setOnItemClickListener(headItemClickListener);
        // Both threads send groupId as a request parameter, so it is read here before the fetch
        // thread starts; a missing extra leaves it null.
        groupId = getIntent().getStringExtra("groupId");
        // 获取群内成员.
        new InitMemberHeadThread().start();
        super.onCreate(savedInstanceState);
    }

    /**
     * 头像点击监听, 切换成员的管理员状态.
     */
    private AdapterView.OnItemClickListener headItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position indexes list, the same list the adapter was built over, so the map at that
            // position belongs to the tapped cell.
            if (list != null && list.size() >= position) {
                TextView isChecked = (TextView) view.findViewById(R.id.group_user_is_checked);
                ImageView managerIv = (ImageView) view
                    .findViewById(R.id.group_info_group_manager_iv);
                // The hidden TextView holds the member's current manager flag as "1" or "0". The
                // row and the member's data are flipped at once, and the request sends the new
                // value, so the icon shows the new state before the server answers.
                if ("1".equals(isChecked.getText().toString())) {
                    isChecked.setText("0");
                    managerIv.setImageResource(R.drawable.group_member_manager_black);
                    Map<String, Object> userMap = list.get(position);
                    // The map stores "true" or "false", while the hidden TextView and the request
                    // use "1" or "0".
                    userMap.put("isManager", "false");
                    // 取消当前成员的管理员
                    new GroupManagerUpdateThread(userMap.get("userId").toString(), "0").start();
                } else {
                    isChecked.setText("1");
                    managerIv.setImageResource(R.drawable.group_member_manager);
                    Map<String, Object> userMap = list.get(position);
                    userMap.put("isManager", "true");
                    // 设置当前成员为管理员
                    new GroupManagerUpdateThread(userMap.get("userId").toString(), "1").start();
                }
            }

        }

    };

    /**
     * 获取成员头像.
     */
    private class InitMemberHeadThread extends Thread implements Runnable {

        @Override
        public void run() {
            try {
                // Without a stored user id no request is made and the grid stays empty.
                String userId = shared.getString("userId", null);
                if (userId != null) {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("userId", userId));
                    nameValuePairs.add(new BasicNameValuePair("groupId", groupId));
                    // Only the first page, of up to 500 members, is requested; no further pages
                    // are fetched.
                    nameValuePairs.add(new BasicNameValuePair("count", "500"));
                    nameValuePairs.add(new BasicNameValuePair("currentPage", "1"));
                    JSONObject json = NetworkUtils.requestUrlByGet(nameValuePairs,
                        "/group/getGroupMemberHead", shared);
                    // If datas or memberList is missing or null, no message is sent and the grid
                    // stays empty.
                    if (!json.isNull("datas")) {
                        JSONObject jsonO = json.getJSONObject("datas");
                        if (!jsonO.isNull("memberList")) {
                            // 返回结果成功
                            Message msg = new Message();
                            msg.what = 0;
                            Bundle data = new Bundle();
                            // The array is passed as a string in the Bundle and parsed again on
                            // the main thread.
                            data.putString("json", jsonO.getJSONArray("memberList").toString());
                            msg.setData(data);
                            handler.sendMessage(msg);
                        }
                    }
                }
            } catch (Exception e) {
                // Any network or JSON failure is only logged, and the user sees no error.
                Log.e(TAG, e + "");
            }
        }
    }

    /** 群成员头像数组. */
    private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

    /** handler方法处理. */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case 0:
                    try {
                        // This runs on the main thread, the same thread as the click listener, so
                        // list is never read and filled at the same time.
                        JSONArray jsonArray = new JSONArray(data.getString("json"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            JSONObject json = jsonArray.getJSONObject(i);
                            // getString throws if any of these six keys is absent; that ends the
                            // loop, leaves the members already added in list, and skips setting
                            // the adapter.
                            map.put("userId", json.getString("userId"));
                            map.put("userName", json.getString("userName"));
                            map.put("headUrl", json.getString("headUrl"));
                            map.put("isFriend", json.getString("isFriend"));
                            map.put("isManager", json.getString("isManager"));
                            map.put("isMainGroup", json.getString("isMainGroup"));
                            list.add(map);
                        }
                        // The adapter wraps the same list object, which this case appends to
                        // rather than replaces.
                        GroupManagerAdapter manageAapter = new GroupManagerAdapter(
                            GroupManagerUpdateActivity.this, list);
                        memberHeadGv.setAdapter(manageAapter);
                    } catch (Exception e) {
                        Log.e(TAG, e + "");
                    }
                    break;
                case 1:
                    try {
                        // A change the server did not take is undone in the member's data, and
                        // the grid is drawn again from it.
                        JSONObject json = new JSONObject(data.getString("json"));
                        // optString returns "" when resultCode is absent, so a missing code also
                        // counts as a failure. Example: removing a manager sends "0"; if the
                        // answer has resultCode "1", the map's isManager becomes
                        // String.valueOf(true), which is "true" again.
                        if (!"0".equals(json.optString("resultCode"))) {
                            for (Map<String, Object> map : list) {
                                // The memberId carried in the message finds the member's map by
                                // userId, and equals compares the two strings by text.
                                if (map.get("userId").equals(data.getString("memberId"))) {
                                    map.put("isManager", String.valueOf("0".equals(data.getString("isManager"))));
                                }
                            }
                            ((BaseAdapter) memberHeadGv.getAdapter()).notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e + "");
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * actionbar触发事件.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button in the action bar closes the screen, and changes already sent are
                // not undone.
                this.finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 群管理员设置.
     */
    private class GroupManagerUpdateThread extends Thread implements Runnable {

        /** 群成员Id. */
        private String memberId;

        /** 是否设置为管理员. */
        private String isManager;

        /**
         * The click listener passes isManager as "1" to make the member a manager and "0" to
         * remove the role.
         */
        public GroupManagerUpdateThread(String memberId, String isManager) {
            this.memberId = memberId;
            this.isManager = isManager;
        }

        /**
         * 设置群管理员.
         */
        @Override
        public void run() {
            try {
                String userId = shared.getString("userId", null);
                // Unlike the fetch thread, this thread skips an empty user id as well as a null
                // one.
                if (StringUtils.isNotEmpty(userId)) {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("userId", userId));
                    nameValuePairs.add(new BasicNameValuePair("groupId", groupId));
                    nameValuePairs.add(new BasicNameValuePair("memberId", memberId));
                    nameValuePairs.add(new BasicNameValuePair("isManager", isManager));
                    JSONObject json = NetworkUtils.requestUrlByGet(nameValuePairs,
                        "/group/updateManager", shared);
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("json", json.toString());
                    // memberId and the value sent travel with the answer so that case 1 can find
                    // the member and restore the opposite flag.
                    data.putString("memberId", memberId);
                    data.putString("isManager", isManager);
                    msg.setData(data);
                    // The handler's case 1 reads the server's answer to the manager change.
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                // When the request throws, no message is sent, so the flag already flipped on
                // screen and in the map stays as it is.
                Log.e(TAG, e.toString());
            }
        }
    }

}

/*
 * Lets a user mark or unmark group members as group main in a grid of member heads. onCreate reads
 * the "groupId" extra and starts an InitMemberHeadThread, whose member list reaches handler as
 * message 0 and becomes maps in list, shown through a GroupMainAdapter. Tapping a cell flips its
 * flag in the view and in list at once, then starts a GroupMainUpdateThread. That thread's reply
 * comes back as message 1; if the server rejects the change, the flag in list is set back and the
 * grid redrawn. Both threads send the same groupId and the stored "userId" preference.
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
import com.solverix.group.adapter.GroupMainAdapter;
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

public class GroupMainUpdateActivity extends Activity {
        
    private static final String TAG = "GroupMainUpdateActivity";
    
    private SharedPreferences shared;
    
    private ActionBar actionBar;
    
    /**
     * Grid of member heads. Each cell holds the group_user_is_checked text and the
     * group_info_group_main_iv image that the click listener flips.
     */
    private GridView memberHeadGv;
    
    private String groupId;
    
    private AdapterView.OnItemClickListener headItemClickListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Checking the position against list keeps a tap from indexing past the loaded
            // members.
            if (list != null && list.size() > position) {
                TextView isChecked = (TextView) view.findViewById(R.id.group_user_is_checked);
                ImageView groupMainIv = (ImageView) view.findViewById(R.id.group_info_group_main_iv);
                // Any text other than "1", including empty, counts as unchecked and becomes "1".
                // The view and the member's data change at once, before the request has run.
                if("1".equals(isChecked.getText().toString())){
                    isChecked.setText("0");
                    groupMainIv.setImageResource(R.drawable.group_member_group_main_black);
                    Map<String, Object> userMap = list.get(position);
                    userMap.put("isMainGroup", "false");
                    // The request sends "0" or "1" while the map keeps "false" or "true". The
                    // thread carries both the member id and the requested value so the reply can
                    // be matched and undone.
                    new GroupMainUpdateThread(userMap.get("userId").toString(),"0").start();
                }else{
                    isChecked.setText("1");
                    groupMainIv.setImageResource(R.drawable.group_member_group_main);
                    Map<String, Object> userMap = list.get(position);
                    userMap.put("isMainGroup", "true");
                    new GroupMainUpdateThread(userMap.get("userId").toString(),"1").start();
                }
            }
        }
    };

    /**
     * One map per member in server order, keyed by userId, userName, headUrl, isFriend, isManager
     * and isMainGroup. It is given to the grid adapter, and both the click listener and reply
     * handling change its isMainGroup values.
     */
    private List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
    
    /**
     * Built during field initialisation, so it runs on the thread creating the activity, normally
     * the main one. It takes message 0 from InitMemberHeadThread and message 1 from
     * GroupMainUpdateThread.
     */
    private Handler handler = new Handler(){
        
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch(msg.what){
                case 0:
                        try {
                            // Every member key is required. A missing one throws and is logged,
                            // and the grid gets no adapter even though earlier members were
                            // already added to list.
                            JSONArray jsonArray = new JSONArray(data.getString("json"));
                            for(int i=0; i<jsonArray.length(); i++){
                                Map<String, Object> map = new HashMap<String, Object>();
                                JSONObject json = jsonArray.getJSONObject(i);
                                map.put("userId", json.getString("userId"));
                                map.put("userName", json.getString("userName"));       
                                map.put("headUrl", json.getString("headUrl"));
                                map.put("isFriend", json.getString("isFriend"));
                                map.put("isManager", json.getString("isManager"));
                                map.put("isMainGroup", json.getString("isMainGroup"));
                                list.add(map);
                            }
                            // A new adapter is built over the same list each time message 0 is
                            // handled.
                            GroupMainAdapter groupMainAdapter = new GroupMainAdapter(GroupMainUpdateActivity.this , list);   
                            memberHeadGv.setAdapter(groupMainAdapter);
                        } catch (Exception e) {
                            Log.e(TAG, "" + e);
                        }
                        break;
                case 1:
                        try {
                            // A change the server did not take is undone in the member's data,
                            // and the grid is drawn again from it.
                            JSONObject json = new JSONObject(data.getString("json"));
                            // optString gives an empty string for a missing resultCode, so a reply
                            // without one is treated as a rejection too.
                            if (!"0".equals(json.optString("resultCode"))) {
                                for (Map<String, Object> map : list) {
                                    if (map.get("userId").equals(data.getString("memberId"))) {
                                        // The stored flag becomes the opposite of what was asked:
                                        // a rejected request for "1" sets "false", and one for "0"
                                        // sets "true". Every member with that userId is reset.
                                        map.put("isMainGroup", String.valueOf("0".equals(data.getString("isGroupMain"))));
                                    }
                                }
                                ((BaseAdapter) memberHeadGv.getAdapter()).notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "" + e);
                        }
                        break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.group_manager_update);
        
        actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
        
        shared = getSharedPreferences("solverix", MODE_PRIVATE);
        
        memberHeadGv = (GridView) findViewById(R.id.group_member_head_list_gv);
        memberHeadGv.setOnItemClickListener(headItemClickListener);

        // Read once; both request threads send this same value.
        groupId = getIntent().getStringExtra("groupId");
        
        // 初始化头像群管理员信息
        new InitMemberHeadThread().start();
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private class InitMemberHeadThread extends Thread implements Runnable {
        
        @Override
        public void run() {
            try {
                String userId = shared.getString("userId", null);
                // Only a null userId is refused here, while GroupMainUpdateThread also refuses an
                // empty one.
                if(userId != null){
                    List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                    paramList.add(new BasicNameValuePair("userId", userId));
                    paramList.add(new BasicNameValuePair("groupId", groupId));
                    // Asks for page 1 with a count of 500 in a single request; no further pages
                    // are fetched.
                    paramList.add(new BasicNameValuePair("count", "500"));
                    paramList.add(new BasicNameValuePair("currentPage", "1"));
                    JSONObject json = NetworkUtils.requestUrlByGet(paramList, "/group/getGroupMemberHead", shared);
                    // A missing "datas" or "memberList" sends no message, so the grid stays empty.
                    if(!json.isNull("datas")){
                       JSONObject jsonO = json.getJSONObject("datas");
                       if(!jsonO.isNull("memberList")){
                           Message msg = new Message();
                           msg.what = 0;
                           Bundle data = new Bundle();
                           data.putString("json", jsonO.getJSONArray("memberList").toString());
                           msg.setData(data);
                           handler.sendMessage(msg);
                       }
                    }    
                }
            } catch (Exception e) {
                Log.e(TAG, "" + e);
            }
            
        }
    }
    
    private class GroupMainUpdateThread extends Thread implements Runnable {
        
        private String memberId;
        
        private String isGroupMain;
        
        public GroupMainUpdateThread(String memberId, String isGroupMain){
            this.memberId = memberId;
            this.isGroupMain = isGroupMain;
        }
        
        @Override
        public void run() {
            try {
                String userId = shared.getString("userId", null);
                if (StringUtils.isNotEmpty(userId)) {
                    List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                    paramList.add(new BasicNameValuePair("userId", userId));
                    paramList.add(new BasicNameValuePair("groupId", groupId));
                    paramList.add(new BasicNameValuePair("memberId", memberId));
                    paramList.add(new BasicNameValuePair("isGroupMain", isGroupMain));
                    // The reply is forwarded whatever its result code, and handler case 1 decides
                    // whether it succeeded.
                    JSONObject json = NetworkUtils.requestUrlByGet(paramList, "/group/updateGroupMain", shared);
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    // A null reply throws here and is only logged, so no message is sent and the
                    // change already made in the view and in list stays.
                    data.putString("json",json.toString());
                    data.putString("memberId", memberId);
                    data.putString("isGroupMain", isGroupMain);
                    msg.setData(data);
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

}

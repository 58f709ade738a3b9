/*
 * Lists the signed-in user's groups ten at a time in a PageListView and opens a member screen for
 * a tapped group. onCreate starts a GroupThread for page 1. Each time the list view calls
 * Refresh.refresh, currentPage is raised and another GroupThread fetches that page from
 * "/group/getUserGroupList". The worker passes the raw "groupList" array to GroupHandler on the
 * main thread, which turns each entry into a map appended to dataList. Page 1 builds the adapter
 * over dataList, and later pages only append and notify it, so dataList and currentPage are the
 * state these steps share.
 */
package com.solverix.group.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.solverix.R;
import com.solverix.adapter.SimpleImageAdapter;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;
import com.solverix.view.PageListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GroupListActivity extends Activity {
    
    private PageListView groupListLv;

    private Handler groupHandler;

    private SimpleImageAdapter sAdapter;

    private SharedPreferences shared;

    private ActionBar actionBar;

    private String tag = "GroupListActivity";

    /**
     * Page to request next, counting from 1. GroupThread reads it to build the request, and
     * GroupHandler reads it to choose between creating and refreshing the adapter. It is only ever
     * increased.
     */
    private int currentPage = 1;
    
    private class Refresh implements PageListView.RefreshPageListView {
        @Override
        public void refresh() {
            // Incremented before the thread starts so the worker already sees the new page; after
            // page 1 this sends currentPage=2.
            currentPage++;
            new GroupThread().start();
        }
    }
    
    /**
     * Holds every loaded group across all pages in arrival order, so list positions map straight
     * onto its indexes.
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    
    private AdapterView.OnItemClickListener groupItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions past the loaded entries are ignored.
            if(dataList != null && dataList.size() > position){
                Map<String,Object> groupMap = dataList.get(position);
                Intent intent = new Intent(GroupListActivity.this,GroupMemberActivity.class);
                // Only the group id is passed on, as the "groupId" extra.
                intent.putExtra("groupId",groupMap.get("groupId").toString());
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.group_list);
        
        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));

        shared = getSharedPreferences("solverix", MODE_PRIVATE);
        
        groupListLv = (PageListView) findViewById(R.id.group_list_lv);
        groupListLv.setRefreshPageListView(new Refresh());
        groupListLv.setOnItemClickListener(groupItemClickListener);
        
        groupHandler =  new GroupHandler();
        
        new GroupThread().start();
        
        super.onCreate(savedInstanceState);
    }
    
    private class GroupHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();            
            switch (msg.what) {
                case 0:
                    // A missing or empty array string skips the whole update.
                    if (StringUtils.isNotEmpty(data.getString("groupList"))) {
                        try {
                            JSONArray jsonArray = new JSONArray(data.getString("groupList"));
                            int count = 0;
                            for(int i=0; i< jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                // Every key is required. getString throws on a missing one, which
                                // abandons the rest of this array, but entries already added stay
                                // in dataList.
                                String groupId = jsonObj.getString("groupId");
                                String groupname = jsonObj.getString("groupName");
                                String groupBulletin = jsonObj.getString("bulletin");
                                String memberNumber = jsonObj.getString("memberNumber");
                                String childrenGroupName = jsonObj.getString("childrenGroupName");
                                String headUrl = jsonObj.getString("headUrl");
                                Map<String, Object> dataMap = new HashMap<String, Object>();
                                dataMap.put("groupHead", headUrl);
                                dataMap.put("groupId", groupId);
                                dataMap.put("groupName", groupname);
                                // MessageFormat puts the member count into the group_member_number
                                // string, so the map holds display text rather than the bare
                                // number.
                                dataMap.put("memberNumber", MessageFormat.format(getResources().getString(R.string.group_member_number), memberNumber));
                                dataMap.put("groupBulletin", groupBulletin);
                                dataMap.put("childrenGroupName", childrenGroupName);
                                dataList.add(dataMap);
                                count++;
                            }

                            if (count > 0) {
                                // currentPage is read when the message is handled, not when its
                                // request was sent. Page 1 creates the adapter over dataList and
                                // binds four map keys to row views; groupId and groupBulletin stay
                                // unbound.
                                if (currentPage == 1) {
                                    sAdapter = new SimpleImageAdapter(
                                            GroupListActivity.this,
                                            dataList,
                                            R.layout.group_list_item,
                                            new String[] { "groupHead","groupName", "memberNumber", "childrenGroupName" },
                                            new int[] {R.id.group_list_item_head_iv, R.id.group_list_item_group_name_tv, R.id.group_list_item_group_members_tv,R.id.group_list_item_childrenGroupName_tv });

                                    groupListLv.setAdapter(sAdapter);
                                } else {
                                    // Later pages have already appended to the dataList the
                                    // adapter was built on, so a change notice is all that is sent
                                    // here.
                                    sAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (Exception e) {
                            Log.i(tag, "" + e);
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private class GroupThread extends Thread implements Runnable {

        @Override
        public void run() {
            try {
                String userId = shared.getString("userId", null);
                if (StringUtils.isNotEmpty(userId)) {
                    List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                    paramList.add(new BasicNameValuePair("userId", userId));
                    // The page size is fixed at ten, and currentPage is read at the moment the
                    // thread runs.
                    paramList.add(new BasicNameValuePair("count", "10"));
                    paramList.add(new BasicNameValuePair("currentPage", currentPage + ""));
                    // A null reply, or one without "datas", throws here and is only logged, so
                    // that page adds nothing.
                    JSONObject response = NetworkUtils.requestUrlByGet(paramList, "/group/getUserGroupList", shared).getJSONObject("datas");
                    // A null or absent "groupList" sends no message and leaves the list unchanged.
                    if (!response.isNull("groupList")) {
                        JSONArray jsonArray = response.getJSONArray("groupList");
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("groupList", jsonArray.toString());
                        msg.setData(data);
                        msg.what = 0;
                        groupHandler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                Log.e(tag, e.toString());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                GroupListActivity.this.finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}

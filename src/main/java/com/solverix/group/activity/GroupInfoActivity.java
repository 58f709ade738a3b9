/*
 * Shows one group's detail screen and lets the user join, quit, change the peek setting or open
 * related screens. onCreate reads the group id and role flags from the launching intent, then uses
 * them to pick labels, visible tables, the clickable rows and the join/quit button state, and
 * finally starts InitThread to load the group. InitThread, GroupOperate, GroupAuthThread and
 * GroupInfoSetThread each send the stored userId and groupId to a server path through
 * NetworkUtils, then post the JSON reply to the shared handler under their own message code. The
 * handler then updates the views on the UI thread. The click listeners pass groupId and the role
 * flags on to other screens, and the two-code row also uses the groupName, groupNumber and headUrl
 * fields that the load result fills in.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.friend.activity.FriendInfoActivity;
import com.solverix.group.adapter.GroupMemberAdapter;
import com.solverix.setting.view.WiperSwitchView;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;
import com.solverix.util.TwoCodeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GroupInfoActivity extends Activity implements WiperSwitchView.OnChangedListener {

    /**
     * Tag used by the handler and the worker threads when they log a caught exception.
     */
    private static final String TAG = "GroupInfoActivity";
    // 群ID
    private String groupId;
    // 父群ID
    private String parentGroupId;
    // 是否加入群
    private boolean isJoined = false;
    // 是否是管理员
    private boolean isManager = false;
    // 是否是总群
    private boolean isMainGroup = false;
    //是否通过邀请
    private boolean isInvite =false;
    //邀请码
    private String inviteCode;
    //是否是子群
    private boolean isSmallGroup=false;
    //总群
    private String ofGroupId;
    // 群昵称
    private String groupName;
    // 群号
    private String groupNumber;
    //群头像地址
    private String headUrl;
    // SharedPreferences
    private SharedPreferences shared;

    // 群号
    private TextView groupNumberTv;
    // 群号标题
    private TextView groupNumberTitleTv;
    // 群名称标题
    private TextView groupNameTitleTv;
    // 群公告标题
    private TextView groupbulletinTitleTv;
    // 群名称
    private TextView groupNameTv;
    // 群公告
    private TextView groupBulletinTv;
    // 群二维码
    private ImageView groupTwoCodeIv;
    // 群成员
    private TextView childrenGroupsTv;
    // 群管理员
    private TextView groupAdminTv;
    // 群创建者
    private TextView groupCreateTv;
    // 总群
    private TextView smallGroupOfGroupTv;

    // 群开关
    private WiperSwitchView groupPeek;
    // 加入群按钮
    private Button joinGroupBtn;
    // 退出群按钮
    private Button quitGroupBtn;

    // 群成员头像
    private GridView memberHeadGv;

    // 群名称布局
    private TableRow groupNameTr;
    // 群公告布局
    private TableRow groupBulletinTr;
    // 群二维码布局
    private TableRow twoCodeTr;
    //生成邀请码
    private TableRow inviteCodeTr;
    // 子群列表
    private TableRow childrenTr;
    // 调整总群
    private TableRow groupMainTr;
    // 转让管理员
    private TableRow managerTr;
    // 所属总群TableLayout
    private TableLayout smallGroupOfGroupTl;
    // 管理员TableLayout
    private TableLayout groupManagerTl;

    //群信息条目点击事件
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts as null, so a click from a view id not listed below starts nothing.
            Intent intent = null;
            // The rows that reach this listener depend on onCreate: the two-code and children rows
            // are always wired, the name, main and manager rows only for a main group, and the
            // bulletin and invite rows for a main group or a manager.
            switch (v.getId()) {
                // 修改群名称
                case R.id.group_info_name_tr:
                    intent =  new Intent(GroupInfoActivity.this, GroupNameUpdateActivity.class);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("isJoined", isJoined);
                    intent.putExtra("isManager", isManager);
                    intent.putExtra("isMainGroup", isMainGroup);
                    break;
                // 修改群公告
                case R.id.group_info_bulltin_tr:
                    intent = new Intent(GroupInfoActivity.this, GroupBulletinUpdateActivity.class);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("isJoined", isJoined);
                    intent.putExtra("isManager", isManager);
                    intent.putExtra("isMainGroup", isMainGroup);
                    break;
                // 群二维码
                case R.id.group_info_two_code_tr:
                    // groupName, groupNumber and headUrl are only filled in by handler case 0, so
                    // a click before the load result arrives passes null for all three.
                    intent = new Intent(GroupInfoActivity.this, GroupTwoCodeActivity.class);
                    intent.putExtra("groupName", groupName);
                    intent.putExtra("groupNumber", groupNumber);
                    intent.putExtra("headUrl", headUrl);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("returnClass", GroupInfoActivity.class.getName());
                    break;
                //生成邀请码
                case R.id.group_info_gen_invite_code_tr:
                    intent = new Intent(GroupInfoActivity.this, GroupInviteCodeActivity.class);
                    intent.putExtra("groupId", groupId);
                    break;
                // 子群列表
                case R.id.group_info_children_list_tr:
                    // Both parentGroupId and groupId carry this group's own id here, not the
                    // parentGroupId field read from the launching intent.
                    intent = new Intent(GroupInfoActivity.this, ChildrenGroupListActivity.class);
                    intent.putExtra("isMainGroup", isMainGroup);
                    intent.putExtra("isManager", isManager);
                    intent.putExtra("parentGroupId", groupId);
                    intent.putExtra("groupId", groupId);
                    break;
                // 调整总群
                case R.id.group_info_main_tr:
                    intent = new Intent(GroupInfoActivity.this, GroupMainUpdateActivity.class);
                    intent.putExtra("groupId", groupId);
                    break;
                // 转让管理员
                case R.id.group_info_manager_tr:
                    intent = new Intent(GroupInfoActivity.this, GroupManagerUpdateActivity.class);
                    intent.putExtra("groupId", groupId);
                    break;
            }
            if (intent != null) {
                startActivity(intent);
            }
        }
    };

    public View.OnClickListener groupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons share this listener, and their visibility is switched in onCreate and
            // by handler codes 2 and 3, so only one of them is visible at a time.
            switch (v.getId()) {
                case R.id.join_group_btn:
                    // 加入群
                    if (isInvite && StringUtils.isNotEmpty(inviteCode)) {
                            new GroupAuthThread(inviteCode).start();
                    } else {
                        Intent intent = new Intent(GroupInfoActivity.this, GroupSendAuthActivity.class);
                        intent.putExtra("groupId", groupId);
                        intent.putExtra("isJoined", isJoined);
                        intent.putExtra("isManager", isManager);
                        intent.putExtra("isMainGroup", isMainGroup);
                        startActivity(intent);
                    }
                    break;
                case R.id.quit_group_btn:
                    // 退出群
                    new GroupOperate("/group/exitGroup", false).start();
                    break;
            }
        }
    };

    // 群成员数据
    List<Map<String, Object>> memList = new ArrayList<Map<String, Object>>();

    /**
     * Created on the UI thread, so handleMessage runs there. Worker threads post here because
     * views may only be touched on the UI thread. Codes: 0 = group info loaded, 1 = join applied,
     * 2 = exit result, 3 = invite-code apply result, 4 = peek switch saved or not.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every worker thread puts its reply under the "json" key of this bundle.
            // GroupInfoSetThread also adds the requested "isPeek" value.
            Bundle data = msg.getData();
            switch (msg.what) {
                case 0:
                    try {
                        // The payload is only the "datas" object of the getGroupInfo reply, as
                        // extracted by InitThread.
                        JSONObject json = new JSONObject(data.getString("json"));

                        JSONArray memberArray = json.getJSONArray("memberList");

                        // getString and getBoolean throw when a key is missing, so one incomplete
                        // member record sends control to the catch below. Every view set after
                        // that point then keeps its old content.
                        for (int i = 0; i < memberArray.length(); i++) {
                            JSONObject jsonObj = memberArray.getJSONObject(i);

                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("headUrl", jsonObj.getString("headUrl"));
                            map.put("userName", jsonObj.getString("userName"));
                            map.put("userId", jsonObj.getString("userId"));
                            map.put("isFriend", jsonObj.getString("isFriend"));
                            map.put("isManager", jsonObj.getBoolean("isManager"));
                            map.put("isMainGroup", jsonObj.getString("isMainGroup"));
                            memList.add(map);
                        }

                        // 末尾的“更多”条目
                        Map<String, Object> map = new HashMap<String, Object>();
                        // Here headUrl holds a drawable resource id rather than a URL string,
                        // which is why the map values are typed Object. This entry is always
                        // appended last, and HeadItemClickListener relies on that position.
                        map.put("headUrl", R.drawable.group_member_more);
                        map.put("userName", "");
                        map.put("userId", "");
                        map.put("isFriend", "");
                        map.put("isManager", "");
                        map.put("isMainGroup", "");
                        memList.add(map);

                        // A new adapter over memList is set each time this message arrives.
                        GroupMemberAdapter adapter = new GroupMemberAdapter(GroupInfoActivity.this, memList);
                        memberHeadGv.setAdapter(adapter);

                        // groupNumber and groupName are kept in fields because the two-code row
                        // click passes them on.
                        groupNumber = json.getString("groupNumber");
                        groupNumberTv.setText(groupNumber);

                        groupName = json.getString("groupName");
                        groupNameTv.setText(groupName);
                        groupBulletinTv.setText(json.getString("groupBulletin"));

                        // The image is built from groupNumber on the UI thread, before the
                        // remaining text fields are set, so an exception here leaves those fields
                        // unset.
                        groupTwoCodeIv.setImageBitmap(TwoCodeUtils.generateTwoCode(groupNumber, 400, 400));
                        childrenGroupsTv.setText(json.getString("groupPeople"));
                        groupCreateTv.setText(json.getString("createUserName"));
                        groupAdminTv.setText(json.getString("managerName"));
                        groupCreateTv.setText(json.getString("createUserName"));
                        smallGroupOfGroupTv.setText(json.getString("smallGroupOfGroupName"));
                        ofGroupId=json.getString("smallGroupOfGroupId");
                        // headUrl is likewise stored for the two-code row click.
                        headUrl=json.getString("headUrl");
                        // The switch shows the server's isPeek value, and postInvalidate asks for
                        // a redraw.
                        groupPeek.setChecked(json.getBoolean("isPeek"));
                        groupPeek.postInvalidate();
                    } catch (Exception ex) {
                        Log.e(TAG, "" + ex);
                    }

                    break;
                case 1:
                    try {
                        JSONObject json = new JSONObject(data.getString("json"));
                        // A successful reply only shows a toast; the join and quit buttons are
                        // left as they are.
                        if ("0".equals(json.getString("resultCode"))) {
                            Toast.makeText(GroupInfoActivity.this, getResources().getString(R.string.group_info_group_join_apply), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "" + ex);
                    }

                    break;
                case 2:
                    try {
                        JSONObject json = new JSONObject(data.getString("json"));
                        // On a successful exit the Join button comes back. INVISIBLE rather than
                        // GONE keeps the hidden button's space in the layout.
                        if ("0".equals(json.getString("resultCode"))) {
                            joinGroupBtn.setVisibility(View.VISIBLE);
                            quitGroupBtn.setVisibility(View.INVISIBLE);
                        }

                    } catch (Exception ex) {
                        Log.e(TAG, "" + ex);
                    }
                    break;
                case 3:
                    try {
                        JSONObject json = new JSONObject(data.getString("json"));
                        // Of cases 1 to 3, only this result shows a failure toast; 1 and 2 stay
                        // silent on a non-zero resultCode.
                        if ("0".equals(json.getString("resultCode"))) {
                            // A successful invite-code apply swaps to the Quit button. The
                            // isJoined field is not changed, so screens opened afterwards still
                            // get the value from the launching intent.
                            joinGroupBtn.setVisibility(View.INVISIBLE);
                            quitGroupBtn.setVisibility(View.VISIBLE);
                        }else{
                            Toast.makeText(GroupInfoActivity.this,
                                    getResources().getString(R.string.send_fail), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "" + ex);
                    }
                    break;
                case 4:
                    try {
                        JSONObject json = new JSONObject(data.getString("json"));
                        // optString yields "" for a missing resultCode, so a reply without one
                        // also counts as a failure. The switch is then set to the opposite of what
                        // was requested. For example, a request with isPeek "1" sets it back to
                        // unchecked.
                        if (!"0".equals(json.optString("resultCode"))) {
                            groupPeek.setChecked(!"1".equals(data.getString("isPeek")));
                            groupPeek.postInvalidate();
                            Toast.makeText(GroupInfoActivity.this, getResources().getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "" + ex);
                    }
                    break;
            }
            // After the switch above, the call passes the message to the base Handler, whose
            // handleMessage does nothing by default.
            super.handleMessage(msg);
        }
    };

    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // All the findViewById lookups below need this layout to be set first.
        setContentView(R.layout.group_info);

        // 设置ActionBar
        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false);
        // Shows the up arrow, and tapping it reaches onOptionsItemSelected as android.R.id.home,
        // which finishes the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDisplayShowHomeEnabled(false);
        // 设置背景
        actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));

        // Every worker thread reads userId from this private preferences file and passes the
        // preferences on to NetworkUtils. Without a stored userId, no request is sent.
        shared = getSharedPreferences("solverix", Activity.MODE_PRIVATE);

        groupNumberTv = (TextView) findViewById(R.id.group_info_number_tv);
        groupNameTv = (TextView) findViewById(R.id.group_info_name_tv);
        groupBulletinTv = (TextView) findViewById(R.id.group_info_bulletin_tv);
        groupTwoCodeIv = (ImageView) findViewById(R.id.group_info_two_code_iv);
        childrenGroupsTv = (TextView) findViewById(R.id.group_info_children_tv);
        groupCreateTv = (TextView) findViewById(R.id.group_info_create_by_tv);
        groupAdminTv = (TextView) findViewById(R.id.group_info_admin_tv);

        groupPeek = (WiperSwitchView) findViewById(R.id.group_info_peek_wiperSwitch2);
        // Each change of the switch reaches OnChanged at the end of this class, which sends the
        // new value to the server.
        groupPeek.setOnChangedListener(this);

        joinGroupBtn = (Button) findViewById(R.id.join_group_btn);
        quitGroupBtn = (Button) findViewById(R.id.quit_group_btn);
        joinGroupBtn.setOnClickListener(groupClickListener);
        quitGroupBtn.setOnClickListener(groupClickListener);

        twoCodeTr = (TableRow) findViewById(R.id.group_info_two_code_tr);
        twoCodeTr.setOnClickListener(clickListener);

        memberHeadGv = (GridView) findViewById(R.id.group_info_member_head_gv);
        // A member tap opens that user's screen, and a tap on the trailing entry opens the full
        // member list.
        memberHeadGv.setOnItemClickListener(new HeadItemClickListener());

        groupNameTr = (TableRow) findViewById(R.id.group_info_name_tr);
        groupBulletinTr = (TableRow) findViewById(R.id.group_info_bulltin_tr);

        inviteCodeTr = (TableRow) findViewById(R.id.group_info_gen_invite_code_tr);
        childrenTr = (TableRow) findViewById(R.id.group_info_children_list_tr);
        childrenTr.setOnClickListener(clickListener);
        groupMainTr = (TableRow) findViewById(R.id.group_info_main_tr);
        managerTr = (TableRow) findViewById(R.id.group_info_manager_tr);

        groupNumberTitleTv = (TextView) findViewById(R.id.group_info_group_number_title_tv);
        groupNameTitleTv = (TextView) findViewById(R.id.group_info_group_name_title_tv);
        groupbulletinTitleTv = (TextView) findViewById(R.id.group_info_group_bulletin_title_tv);
        smallGroupOfGroupTl=(TableLayout) findViewById(R.id.group_info_small_group_of_group_tl);
        groupManagerTl=(TableLayout) findViewById(R.id.group_info_manager_tl);
        smallGroupOfGroupTv=(TextView) findViewById(R.id.group_info_small_group_of_group_tv);
        // Missing boolean extras default to false and missing string extras come back as null, so
        // a bare intent gives a non-member view with no editable rows.
        Intent intent = getIntent();
        try {
            groupId = intent.getStringExtra("groupId");
            isJoined = intent.getBooleanExtra("isJoined", false);
            isManager = intent.getBooleanExtra("isManager", false);
            isMainGroup = intent.getBooleanExtra("isMainGroup", false);
            isInvite=intent.getBooleanExtra("isInvite", false);
            inviteCode=intent.getStringExtra("inviteCode");
            parentGroupId=intent.getStringExtra("parentGroupId");
            isSmallGroup=intent.getBooleanExtra("isSmallGroup", false);
            // A small group gets its own titles and button texts and shows the table for its
            // parent group. It also hides and empties the manager table. Any other group hides and
            // empties the parent-group table instead.
            if(isSmallGroup){
                groupNumberTitleTv.setText(getResources().getString(R.string.group_info_small_group_number));
                groupNameTitleTv.setText(getResources().getString(R.string.group_info_small_group_name));
                groupbulletinTitleTv.setText(getResources().getString(R.string.group_info_small_group_bulletin));
                joinGroupBtn.setText(getResources().getString(R.string.group_info_small_group_join));
                quitGroupBtn.setText(getResources().getString(R.string.group_info_small_group_quit));
                smallGroupOfGroupTl.setVisibility(View.VISIBLE);
                groupManagerTl.setVisibility(View.INVISIBLE);
                groupManagerTl.removeAllViews();
            }else{
                smallGroupOfGroupTl.setVisibility(View.INVISIBLE);
                smallGroupOfGroupTl.removeAllViews();
            }

            // The else-if means a main group gets all five edit rows even if isManager is also
            // set. A plain manager only gets the bulletin and invite rows, and any other user gets
            // none of them.
            if (isMainGroup) {
                groupNameTr.setOnClickListener(clickListener);
                groupBulletinTr.setOnClickListener(clickListener);
                inviteCodeTr.setOnClickListener(clickListener);
                groupMainTr.setOnClickListener(clickListener);
                managerTr.setOnClickListener(clickListener);
            } else if (isManager) {
                groupBulletinTr.setOnClickListener(clickListener);
                inviteCodeTr.setOnClickListener(clickListener);
            }
        } catch (Exception ex) {

        }

        // The starting button state comes from the intent's isJoined. Afterwards only handler
        // codes 2 and 3 change it.
        if (isJoined) {
            joinGroupBtn.setVisibility(View.INVISIBLE);
            quitGroupBtn.setVisibility(View.VISIBLE);
        } else {
            if (isInvite && StringUtils.isNotEmpty(inviteCode)) {
            }
            joinGroupBtn.setVisibility(View.VISIBLE);
            quitGroupBtn.setVisibility(View.INVISIBLE);
        }

        // The load is started only after groupId has been read from the intent, since InitThread
        // sends that field.
        new InitThread().start();
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled cases still fall through to the super call below.
        switch (item.getItemId()) {
            // 返回键
            case android.R.id.home:
                finish();

                break;
            // 添加群成员
            case R.id.memeber_add:
                Intent intent = new Intent(this, GroupMemberListActivity.class);
                // The member-add screen gets this group's parentGroupId extra as groupId, and its
                // own id as smallGroupId.
                intent.putExtra("groupId", parentGroupId);
                intent.putExtra("smallGroupId",groupId);
                intent.putExtra("isJoined", isJoined);
                intent.putExtra("isManager", isManager);
                intent.putExtra("isMainGroup", isMainGroup);
                intent.putExtra("isSmallGroup",isSmallGroup);

                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only small groups inflate the member-add item. Returning true still shows the menu,
        // which then has no entries from this activity for other groups.
        if (isSmallGroup) {
            getMenuInflater().inflate(R.menu.memeber_add, menu);
        }
        return true;
    }

    // 群成员头像点击事件
    private class HeadItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
            Intent intent;
            // The last position is the trailing entry appended by handler case 0. For example,
            // three members give a memList size of 4, so positions 0 to 2 open FriendInfoActivity
            // and position 3 opens GroupHeadListActivity.
            if (postion < memList.size() - 1) {
                intent = new Intent(GroupInfoActivity.this, FriendInfoActivity.class);

                Map<String, Object> map = memList.get(postion);
                // The member's userId and isFriend values are passed as strings, with an empty
                // string in place of a null value.
                intent.putExtra("userId", map.get("userId") != null ? map.get("userId").toString() : "");
                intent.putExtra("isFriend", map.get("isFriend") != null ? map.get("isFriend").toString() : "");
            } else {
                intent = new Intent(GroupInfoActivity.this, GroupHeadListActivity.class);
                intent.putExtra("isManager", isManager);
                intent.putExtra("isMainGroup", isMainGroup);
                intent.putExtra("groupId", groupId);
            }
            startActivity(intent);
        }
    }

    // 初始化线程
    private class InitThread extends Thread implements Runnable {
        /**
         * Runs off the UI thread because NetworkUtils performs a network request. The handler is
         * the only route from here back to the views.
         */
        @Override
        public void run() {
            try {
                // With no stored userId the thread ends without sending a message, and the screen
                // keeps its empty fields.
                String userId = shared.getString("userId", null);
                if (null != userId) {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("userId", userId));
                    params.add(new BasicNameValuePair("groupId", groupId));
                    // Asks for the first page with a count of 11.
                    params.add(new BasicNameValuePair("currentPage", "1"));
                    params.add(new BasicNameValuePair("count", "11"));

                    JSONObject json = NetworkUtils.requestUrlByGet(params, "/group/getGroupInfo", shared);

                    if (null != json) {
                        Message msg = new Message();
                        msg.what = 0;
                        Bundle data = new Bundle();
                        // If the reply has no "datas" object, getJSONObject throws and the
                        // exception is logged, so no message is sent.
                        data.putString("json", json.getJSONObject("datas").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "" + ex);
            }
        }
    }

    // 操作群
    private class GroupOperate extends Thread implements Runnable {
        /**
         * Decides the reply code: true gives 1 (join applied), false gives 2 (exit result).
         */
        private boolean isJoin;
        private String path;

        public GroupOperate(String path, boolean isJoin) {
            this.path = path;
            this.isJoin = isJoin;
        }

        @Override
        public void run() {
            try {
                String userId = shared.getString("userId", null);
                if (null != userId) {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("userId", userId));
                    // This group's id is sent both as targetId and as groupId.
                    params.add(new BasicNameValuePair("targetId", groupId));
                    params.add(new BasicNameValuePair("groupId", groupId));

                    JSONObject json = NetworkUtils.requestUrlByGet(params, path, shared);

                    if (null != json) {
                        Message msg = new Message();
                        if (isJoin)
                            msg.what = 1;
                        else
                            msg.what = 2;

                        Bundle data = new Bundle();
                        // Unlike InitThread, the whole reply is forwarded, because the handler
                        // reads resultCode at its top level.
                        data.putString("json", json.toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "" + ex);
            }
        }
    }

    //邀请码申请
    private class GroupAuthThread extends Thread implements Runnable {
        /**
         * Holds the invite code, which is sent to the server as applyContent.
         */
        private String content;

        public GroupAuthThread(String content) {
            this.content = content;
        }

        @Override
        public void run() {
            try {
                String userId = shared.getString("userId", null);
                if (null != userId) {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("userId", userId));
                    params.add(new BasicNameValuePair("targetId", groupId));
                    params.add(new BasicNameValuePair("applyContent", content));

                    // The handler reads resultCode from this reply as code 3 and either shows the
                    // Quit button or a send-failed toast.
                    JSONObject json = NetworkUtils.requestUrlByGet(params, "/apply/applyJoinGroup", shared);

                    if (null != json) {
                        Message msg = new Message();
                        msg.what = 3;

                        Bundle data = new Bundle();
                        data.putString("json", json.toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "" + ex);
            }
        }
    }

    //群信息设置
    private class GroupInfoSetThread extends Thread implements Runnable {
        private String group;
        private String path;
        /**
         * Holds "1" or "0" as built in OnChanged. It is echoed in the message so the handler knows
         * which value to undo.
         */
        private String isPeek;

        /**
         * The groupId argument is stored in the group field, which is the value sent. It is passed
         * in when OnChanged fires rather than read from the outer field inside run.
         */
        public GroupInfoSetThread(String path, String isPeek, String groupId) {
            this.path = path;
            this.isPeek = isPeek;
            this.group = groupId;
        }

        @Override
        public void run() {
            try {
                String userId = shared.getString("userId", null);
                if (null != userId) {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("userId", userId));

                    params.add(new BasicNameValuePair("groupId", group));
                    // An empty or null isPeek is left out of the request, so only userId and
                    // groupId are sent.
                    if(StringUtils.isNotEmpty(isPeek)) {
                        params.add(new BasicNameValuePair("isPeek", isPeek));
                    }

                    // The reply goes to the handler, which puts the switch back when the update
                    // was refused or failed.
                    JSONObject json = NetworkUtils.requestUrlByGet(params, path, shared);
                    Message msg = new Message();
                    msg.what = 4;
                    Bundle data = new Bundle();
                    data.putString("json", json.toString());
                    // The requested value goes along with the reply, because case 4 rebuilds the
                    // switch state from it on failure.
                    data.putString("isPeek", isPeek);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            } catch (Exception ex) {
                Log.e(TAG, "" + ex);
            }
        }
    }

    // 开关状态变化
    @Override
    public void OnChanged(WiperSwitchView wiperSwitch, boolean checkState) {
        // Only the peek switch is handled. Checking it sends isPeek "1" and unchecking it sends
        // "0" to /group/setInGroupPeek for this group.
        switch (wiperSwitch.getId()) {
            case R.id.group_info_peek_wiperSwitch2 :
                new GroupInfoSetThread("/group/setInGroupPeek", checkState?"1":"0", groupId).start();
                break;
        }
    }
}

/*
 * Shows the profile of the user named by the "userId" extra and the friend actions that fit that
 * user. onCreate compares that id with the stored own id and the "isFriend" extra: no action row
 * for oneself, the delete row for a friend, the add row otherwise. InitThread fetches the profile
 * and posts its "datas" object to personalHandler, which fills the views and keeps userName,
 * userNumber and headUrl for the row that opens UserTwoCodeActivity. The head image is fetched by
 * AsynImageLoader with this activity as its ImageCallback, and loadImage puts the bitmap in place.
 * Delete and add run on worker threads that post their replies to handler, where a successful
 * delete switches the visible row to add.
 */
package com.solverix.friend.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.user.activity.UserTwoCodeActivity;
import com.solverix.util.AsynImageLoader;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;
import com.solverix.util.TwoCodeUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FriendInfoActivity extends Activity implements AsynImageLoader.ImageCallback{

    private ActionBar actionBar ;
    private ImageView head ;
    private TextView nameTV ;
    private TextView userNumberTV ;
    private TextView moodTV ;
    private TextView quzouzouNumberTV ;
    private TextView aveStepsTV ;
    private TextView heightStepsTV ;
    /**
     * The signed-in user's id, read from preferences. It is sent as "userId" in every request this
     * screen makes.
     */
    private String ownerId ;
    /**
     * The id of the user being viewed, from the intent.
     */
    private String userId ;
    private String userName ;
    private String userNumber ;
    private String headUrl ;
    private SharedPreferences shared ;
    private Button addFriendBtn ;
    private Button sendMsgBtn ;
    private Button delFriendBtn ;
    private LinearLayout addFriendLl ;
    private LinearLayout delFriendLl ;
    private ImageView twoCodeIV ;
    private TableRow twoCodeTr ;
    private final String tag = "FriendInfoActivity" ;
    /**
     * Whether the viewed user is a friend. It starts from the intent, is passed on to
     * FriendSendAuthActivity, and is set false after a successful delete.
     */
    private boolean isFriend = false ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_infomation);
        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setBackgroundDrawable(getBaseContext().getResources().
                getDrawable(R.drawable.actionbar_bg)) ;
        shared = getSharedPreferences("solverix", MODE_PRIVATE);
        ownerId = shared.getString("userId", null) ;
        head = (ImageView)findViewById(R.id.friend_info_head_iv) ;
        nameTV = (TextView)findViewById(R.id.friend_info_name_tv) ;
        userNumberTV = (TextView)findViewById(R.id.friend_info_number_tv) ;
        moodTV = (TextView)findViewById(R.id.friend_info_mood_tv) ;
        twoCodeIV = (ImageView)findViewById(R.id.friend_info_two_code_tv) ;
        aveStepsTV = (TextView)findViewById(R.id.friend_info_month_ave_tv) ;
        heightStepsTV = (TextView)findViewById(R.id.friend_info_month_height_tv) ;
        twoCodeTr = (TableRow)findViewById(R.id.friend_two_code_tr) ;
        quzouzouNumberTV = (TextView)findViewById(R.id.friend_info_quzouzou_number_tv) ;
        addFriendLl = (LinearLayout)findViewById(R.id.add_friend_ll) ;
        delFriendLl = (LinearLayout)findViewById(R.id.del_friend_ll) ;
        addFriendBtn = (Button)findViewById(R.id.add_friend_btn) ;
        sendMsgBtn = (Button)findViewById(R.id.friend_info_send_msg_btn) ;
        delFriendBtn = (Button)findViewById(R.id.friend_info_del_btn) ;
        addFriendBtn.setOnClickListener(friendListener);
        sendMsgBtn.setOnClickListener(friendListener);
        delFriendBtn.setOnClickListener(friendListener);
        twoCodeTr.setOnClickListener(clickListner);
        Intent intent = getIntent() ;
        userId = intent.getStringExtra("userId");
        // Accepts the extra as either a Boolean or a String. The text "true" in any letter case
        // gives true; any other value, including an absent key ("null"), gives false.
        isFriend = Boolean.parseBoolean(String.valueOf(intent.getExtras().get("isFriend"))) ;
        if (userId.equals(ownerId)) {
            // When viewing one's own profile, both rows are hidden. INVISIBLE keeps their layout
            // space, unlike GONE.
            addFriendLl.setVisibility(View.INVISIBLE);
            delFriendLl.setVisibility(View.INVISIBLE);
        } else {
            if (isFriend) {
                addFriendLl.setVisibility(View.INVISIBLE);
                delFriendLl.setVisibility(View.VISIBLE);
            } else {
                addFriendLl.setVisibility(View.VISIBLE);
                delFriendLl.setVisibility(View.INVISIBLE);
            }
        }

        // 获取个人信息
        if (StringUtils.isNotEmpty(userId)) {
            // The profile is fetched only for a non-empty id. Otherwise the views keep their
            // layout defaults.
            new InitThread(userId).start();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by the add, send-message and delete buttons. The first two open an activity. Delete
     * starts a network thread and leaves intent null, so nothing is launched.
     */
    private View.OnClickListener friendListener = new View.OnClickListener() {
        public void onClick(View view) {
            Intent intent = null ;
            switch(view.getId()) {
                case R.id.add_friend_btn: // 添加好友
                    // The add button does not call the server here; FriendSendAuthActivity gets
                    // the target id and the current friend flag.
                    intent = new Intent(FriendInfoActivity.this, FriendSendAuthActivity.class) ;
                    intent.putExtra("targetId", userId) ;
                    intent.putExtra("isFriend", isFriend) ;
                    break ;
                case R.id.friend_info_send_msg_btn:// 发送消息
                    try{
                        intent = new Intent(FriendInfoActivity.this, FriendChatActivity.class) ;
                        // FriendChatActivity reads this as the friend to chat with.
                        intent.putExtra("sendUserId", userId) ;
                    }catch(Exception e){
                        Log.e(tag,""+e) ;
                    }
                    break ;
                case R.id.friend_info_del_btn: // 删除好友
                    new FriendDelThread().start();
                    break ;
            }
            if (intent != null) {
                startActivity(intent);
            }
        }
    } ;

    /**
     * 好友删除线程
     *
     */
    private class FriendDelThread extends Thread implements Runnable{
        @Override
        public void run() {
            try {
                // Without a signed-in id, nothing is sent and the screen is left unchanged.
                if (StringUtils.isNotEmpty(ownerId)) {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("userId",ownerId)) ;
                    params.add(new BasicNameValuePair("friendId", userId)) ;
                    JSONObject json = NetworkUtils.requestUrlByGet(params, "/friend/removeFriend", shared) ; // 删除好友
                    // The reply is posted as message 1, which handler treats as a delete result.
                    if (json !=null) {
                        Message msg = new Message();
                        msg.what = 1;
                        Bundle data = new Bundle();
                        data.putString("json", json.toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            } catch(Exception e){
                Log.e(tag,""+e) ;
            }
        }
    }

    /**
     * 好友添加线程
     *
     */
    private class FriendAddThread extends Thread implements Runnable{
        @Override
        public void run() {
            try {
                if (StringUtils.isNotEmpty(ownerId)) {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("userId",ownerId)) ;
                    params.add(new BasicNameValuePair("targetId", userId)) ;
                    // Sends an empty request message and reports the reply as message 0, which
                    // shows the add toast on success.
                    params.add(new BasicNameValuePair("applyContent", "")) ;
                    JSONObject json = NetworkUtils.requestUrlByGet(params, "/apply/applyFriend", shared) ; // 添加好友
                    if (json !=null) {
                        Message msg = new Message();
                        msg.what = 0;
                        Bundle data = new Bundle();
                        data.putString("json",json.toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            } catch(Exception e){
                Log.e(tag,""+e) ;
            }
        }
    }

    /**
     * 初始化线程
     */
    private class InitThread extends Thread implements Runnable{
        /**
         * Shadows the outer userId but is given the same value by onCreate.
         */
        private String userId ;

        public InitThread(String userId) {
            this.userId = userId ;
        }
        @Override
        public void run() {
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The viewer's id goes as "userId" and the viewed user's id as "friendUserId".
                params.add(new BasicNameValuePair("userId",ownerId)) ;
                params.add(new BasicNameValuePair("friendUserId", userId)) ;
                JSONObject json = NetworkUtils.requestUrlByGet(params, "/user/getPersonalInfo", shared) ; // 获取个人信息
                if (json!=null) {
                    // Only the "datas" object is passed on. A reply without it throws here,
                    // nothing is posted and the views stay unfilled.
                    json = json.getJSONObject("datas");
                    Message msg = new Message();
                    msg.what = 0;
                    Bundle data = new Bundle();
                    data.putString("json", json.toString());
                    msg.setData(data);
                    personalHandler.sendMessage(msg);
                }
            } catch(Exception e){
                Log.e(tag,""+e) ;
            }
        }
    }

    /**
     * Created on the main thread, so the toasts and visibility changes run there. Message 0 is an
     * add reply and message 1 a delete reply. Only resultCode "0" has any effect; other codes
     * change nothing and show nothing.
     */
    private Handler handler = new Handler( ) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData() ;
            switch(msg.what) {
                case 0:
                    try {
                        String resultString = data.getString("json") ;
                        JSONObject json = new JSONObject(resultString) ;
                        String resultCode = json.getString("resultCode") ;
                        if ("0".equals(resultCode)) {
                            Toast.makeText(FriendInfoActivity.this,getResources().getString(R.string.friend_info_add_desc), Toast.LENGTH_SHORT).show();
                        }
                    } catch(Exception e){
                        Log.e(tag,""+e) ;
                    }
                    break ;
                case 1:
                    try{
                        String resultString = data.getString("json") ;
                        JSONObject json = new JSONObject(resultString) ;
                        String resultCode = json.getString("resultCode") ;
                        if ("0".equals(resultCode)) {
                            // After a successful delete the screen switches to the not-friend
                            // state, so a later add button tap passes isFriend false.
                            isFriend = false ;
                            addFriendLl.setVisibility(View.VISIBLE);
                            delFriendLl.setVisibility(View.INVISIBLE);
                            Toast.makeText(FriendInfoActivity.this,getResources().getString(R.string.friend_info_del_desc), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e)
                    {
                        Log.e(tag,""+e) ;
                    }
                    break ;
            }
            super.handleMessage(msg);
        }
    };

    private View.OnClickListener clickListner = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = null ;
            switch (view.getId()) {
                case R.id.friend_two_code_tr:
                    intent = new Intent(FriendInfoActivity.this,UserTwoCodeActivity.class);
                    // These three fields stay null until personalHandler has filled them.
                    intent.putExtra("headUrl", headUrl);
                    intent.putExtra("userName", userName);
                    intent.putExtra("userNumber", userNumber);
                    break ;
            }
            startActivity(intent);
        }
    } ;

    /**
     * Fills the views in order. The first missing key throws a JSONException, which is logged, and
     * every view after that point keeps its layout default.
     */
    private Handler personalHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData() ;
            switch(msg.what) {
                case 0:
                    try {
                        JSONObject json = new JSONObject(data.getString("json")) ;
                        userName = json.getString("userName");
                        nameTV.setText(userName);
                        userNumber = json.getString("userNumber") ;
                        // userNumber is shown twice: once as "label:number" using the
                        // personal_info_quzouzou_number string, and once on its own.
                        userNumberTV.setText(getResources().getString(R.string.personal_info_quzouzou_number)+":"+userNumber);
                        quzouzouNumberTV.setText(userNumber);
                        moodTV.setText(json.getString("mood"));
                        // Builds a 400x400 bitmap from userNumber with
                        // TwoCodeUtils.generateTwoCode and shows it in the row that opens
                        // UserTwoCodeActivity.
                        twoCodeIV.setImageBitmap(TwoCodeUtils.generateTwoCode(json.getString("userNumber"), 400, 400)) ;
                        // An empty value is shown as "0" followed by the step unit string. For
                        // example, "" becomes "0" plus the step unit, and "5234" becomes "5234"
                        // plus the step unit.
                        aveStepsTV.setText((StringUtils.isNotEmpty(json.getString("monthlyAveSteps"))? json.getString("monthlyAveSteps"):"0")+getResources().getString(R.string.step));
                        heightStepsTV.setText((StringUtils.isNotEmpty(json.getString("heightSteps"))? json.getString("heightSteps"):"0")+getResources().getString(R.string.step));
                        headUrl = json.getString("headUrl") ;
                        // The head image is requested only when a URL is present. The bitmap
                        // reaches the head view through loadImage.
                        if (StringUtils.isNotEmpty(headUrl)) {
                            new AsynImageLoader(headUrl,FriendInfoActivity.this);
                        }
                    }catch (Exception e) {
                        Log.e(tag, "" + e) ;
                    }
                    break ;
            }
            super.handleMessage(msg);
        }
    } ;

    @Override
    public void loadImage(Bitmap bitmap) {
        head.setImageBitmap(bitmap);
    }
}

/*
 * Shows a chat with one friend, named by the "sendUserId" extra, and keeps it updated by polling.
 * onCreate starts InitMsgThread to fetch the first page of history. While the activity is resumed,
 * a Timer runs a DoTask every 3 s after a 5 s delay, and excute starts the same thread against the
 * new-message path. Worker threads make GET requests through NetworkUtils and post the JSON to the
 * handler, which runs on the main thread and is the only code that appends to chatList and rebinds
 * the list view. The send button starts SendMsgThread; its reply re-enables the button and, on
 * success, echoes the sent text into the list.
 */
package com.solverix.friend.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.solverix.R;
import com.solverix.task.DoTask;
import com.solverix.user.activity.MessageCenterListActivity;
import com.solverix.user.adapter.ChatAdapter;
import com.solverix.user.entity.ChatEntity;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FriendChatActivity extends Activity implements DoTask.IDoTask{

    private ActionBar actionBar ;
    private ListView chatHistoryLv;
    private Button sendMsgBtn ;
    private SharedPreferences shared ;
    private EditText contentEt ;
    private String sendUserId ;
    /**
     * Cancelled in onPause and set to null. A cancelled Timer cannot take new tasks, so onResume
     * builds a fresh one.
     */
    private Timer timer = new Timer();
    /**
     * True while a DoTask is scheduled on timer. onResume checks it so that repeated resumes do
     * not stack a second polling task.
     */
    private boolean isStart = false;
    /**
     * Formats the local clock time stamped on messages this user sends. Received messages use the
     * server's sendDate instead.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
    /**
     * The whole conversation shown in the list, in arrival order. It starts with the history page
     * and grows with each poll result and each successful send. The adapter is rebuilt over this
     * list each time it grows.
     */
    List<ChatEntity> chatList = new ArrayList<ChatEntity>();
    private static final String TAG = "FriendChatActivity" ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.chat_main) ;
        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setBackgroundDrawable(getBaseContext().getResources().
                getDrawable(R.drawable.actionbar_bg)) ;
        shared = getSharedPreferences("solverix", MODE_PRIVATE);
        // The friend's id. It is sent as "friendId" in every request, and it decides which
        // received records count as incoming.
        sendUserId = getIntent().getStringExtra("sendUserId");
        sendMsgBtn = (Button)findViewById(R.id.chat_send_button) ;
        sendMsgBtn.setOnClickListener(new SendMsgListener());
        chatHistoryLv = (ListView)findViewById(R.id.chatting_history_lv);
        chatHistoryLv.setVerticalScrollBarEnabled(true);
        contentEt = (EditText)findViewById(R.id.chat_text_editor);
        // Loads the first page of history once. From then on, excute fetches new messages on the
        // timer.
        new InitMsgThread("/friend/getChatRecord").start();
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onPause() {
        // Stops polling while the activity is not in the foreground. Clearing isStart lets
        // onResume schedule again.
        if (timer != null) {
            timer.cancel();
            timer = null ;
        }
        isStart = false ;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // A fresh Timer is needed after onPause, because a cancelled one throws on schedule.
        if (!isStart) {
            if (timer == null) {
                timer = new Timer() ;
            }
            // The first poll comes 5000 ms after resume, and then every 3000 ms.
            timer.schedule(new DoTask(this), 5000, 3000);
            isStart = true ;
        }
        super.onResume();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the message center instead of finishing. Returning true consumes the key, so
        // the default finish does not run and this activity stays on the back stack.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this,MessageCenterListActivity.class) ;
            startActivity(intent) ;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The action bar's up arrow also opens the message center, then falls through to the
            // default handling.
            case android.R.id.home:
                Intent intent = new Intent(this,MessageCenterListActivity.class) ;
                startActivity(intent) ;
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * IDoTask callback; this activity is handed to each DoTask as that callback. Each call starts
     * its own thread, so a slow response can overlap the next poll.
     */
    @Override
    public void excute() {
        new InitMsgThread("/friend/getNewFriendMsg").start();
    }

    /**
     * Created on the main thread and so bound to its looper. Message 0 carries a send reply plus
     * the sent "content"; message 1 carries a JSON array of chat records.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage( Message msg) {
            Bundle data = msg.getData() ;
            switch(msg.what) {
                case 0:
                    try {
                        // Re-enabled first, so the button works again whatever the result code is
                        // or whether the parsing below fails.
                        sendMsgBtn.setClickable(true);
                        JSONObject json = new JSONObject(data.getString("json")) ;
                        String resultCode = json.getString("resultCode");
                        // The input is cleared and the sent text appended below only for resultCode
                        // "0".
                        if ("0".equals(resultCode)) {
                            Editable content = contentEt.getText() ;
                            content.clear();
                        } else {
                            break ;
                        }
                        ChatEntity chatEntity = new ChatEntity() ;
                        // Stamped with the device's current time, for example "2020-01-02
                        // 03:04:05", not a time from the server reply.
                        chatEntity.setChatTime(sdf.format(new Date()));
                        chatEntity.setContent(data.getString("content"));
                        chatEntity.setComeMsg(false);
                        chatList.add(chatEntity) ;
                        // The list view is rebound with a new adapter over the whole list instead
                        // of notifying an existing one.
                        ChatAdapter chatAdapter = new ChatAdapter(FriendChatActivity.this,chatList) ;
                        chatHistoryLv.setAdapter(chatAdapter) ;
                    } catch(Exception e) {
                        Log.e(TAG,""+e) ;
                    }
                    break ;
                case 1:
                    try {
                        JSONArray jsonArray = new JSONArray(data.getString("json"));
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
                        for (int i=0;i<jsonArray.length();i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i) ;
                            ChatEntity chatEntity = new ChatEntity() ;
                            // sendDate is read as epoch milliseconds and formatted in the device
                            // time zone.
                            chatEntity.setChatTime(sdf.format(new Date(jsonObj.getLong("sendDate"))));
                            chatEntity.setContent(jsonObj.getString("information"));
                            // A record whose userId equals the friend's id is shown as incoming.
                            // Any other sender, including this user, is shown as outgoing.
                            if (sendUserId.equals(jsonObj.getString("userId"))) {
                                chatEntity.setComeMsg(true);
                            } else {
                                chatEntity.setComeMsg(false);
                            }
                            chatList.add(chatEntity) ;
                        }
                        // Polls that return no records leave the current adapter and scroll
                        // position alone.
                        if (jsonArray.length()>0) {
                            ChatAdapter chatAdapter = new ChatAdapter(FriendChatActivity.this,chatList) ;
                            chatHistoryLv.setAdapter(chatAdapter) ;
                        }
                        // timer is null only while paused; onResume starts polling again then.
                        if (!isStart && timer != null) {
                            timer.schedule(new DoTask(FriendChatActivity.this), 5000, 3000);
                            isStart = true ;
                        }
                    } catch(Exception e) {
                        Log.e(TAG,""+e) ;
                    }
                    break ;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 开启线程发送信息
     *
     */
    private class SendMsgListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Only text that StringUtils.isNotEmpty accepts disables the button and starts a send,
            // so one click sends at most once until the reply re-enables it.
            String content = contentEt.getText().toString() ;
            if (StringUtils.isNotEmpty(content)) {
                sendMsgBtn.setClickable(false);
                new SendMsgThread().start();
            }
        }
    }

    /**
     * 开启初始化聊天信息线程
     */
    private class InitMsgThread extends Thread implements Runnable {

        /**
         * A relative path that NetworkUtils resolves: either the history path or the new-message
         * path.
         */
        private String url ;

        public InitMsgThread(String reqUrl){
            this.url = reqUrl ;
        }
        @Override
        public void run() {
            try {
                // Without a stored userId, nothing is requested and nothing is posted.
                String userId = shared.getString("userId", null);
                if (StringUtils.isNotEmpty(userId)) {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("userId",userId)) ;
                    params.add(new BasicNameValuePair("friendId", sendUserId)) ;
                    // Both paths ask for page 1 with up to 10 records.
                    params.add(new BasicNameValuePair("currentPage", "1")) ;
                    params.add(new BasicNameValuePair("count", "10")) ;
                    JSONObject json = NetworkUtils.requestUrlByGet(params, url, shared) ;// 发送消息获取消息
                    json = json.getJSONObject("datas") ;
                    // A reply whose "datas" has a null or absent "chatMsgList" posts nothing, so
                    // the list stays as it is.
                    if (!json.isNull("chatMsgList")) {
                        JSONArray jsonArray = json.getJSONArray("chatMsgList");
                        Message msg = new Message();
                        msg.what = 1;
                        Bundle data = new Bundle();
                        data.putString("json", jsonArray.toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            } catch(Exception e) {
                Log.e(TAG,""+e) ;
            }
        }
    }

    /**
     * 发送消息线程
     */
    private class SendMsgThread extends Thread implements Runnable{
        @Override
        public void run() {
            try {
                String userId = shared.getString("userId", null);
                Editable edittable = contentEt.getText() ;
                // Both the stored userId and the current input must be non-empty, or no request is
                // made.
                if (StringUtils.isNotEmpty(userId)&& StringUtils.isNotEmpty(edittable.toString())) {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("userId",userId)) ;
                    // The trimmed text is sent, and the same trimmed text goes into the bundle, so
                    // the echoed entry matches what the server received.
                    params.add(new BasicNameValuePair("content",edittable.toString().trim())) ;
                    params.add(new BasicNameValuePair("friendId",sendUserId)) ;
                    JSONObject json = NetworkUtils.requestUrlByGet(params, "/friend/sendMessage", shared) ;// 发送消息
                    Message msg = new Message();
                    msg.what = 0;
                    Bundle data = new Bundle();
                    data.putString("json", json.toString());
                    data.putString("content", edittable.toString().trim()) ;
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            } catch(Exception e) {
                Log.e(TAG,""+e) ;
            }
        }
    }
}

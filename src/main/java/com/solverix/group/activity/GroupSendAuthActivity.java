/*
 * Collects an introduction message and sends it as an application to join the group whose id comes
 * from the launching intent. The confirm menu item checks that the text field is not empty, then
 * starts a worker thread. That thread reads the saved user id from the "solverix" preferences and
 * sends userId, targetId and applyContent to the join-apply endpoint. A non-null JSON reply goes
 * back to the main thread through the handler, which closes the screen or shows a failure toast.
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
import android.widget.EditText;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 进入群组需要认证因此先发送自我介绍信息
 */
public class GroupSendAuthActivity extends Activity
{
    /**
     * Tag for this screen's error logs; a refused or failed application is also told by a toast.
     */
    private static final String TAG = "GroupSendAuthActivity";
    
    private EditText contentEt;
    private ActionBar actionBar;
    /**
     * Taken from the "groupId" extra and sent as targetId; it is null when the extra is absent.
     */
    private String groupId;
    //是否加入
    private boolean isJoined = false;
    //是否管理员
    private boolean isManager = false;
    //是否主群
    private boolean isMainGroup = false;
    private SharedPreferences shared;
    private String userId;
    //处理系统消息
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            switch (msg.what) {
                case 0:
                    try {
                        // The "json" key must match the one GroupAuthThread writes; a parse
                        // failure is only logged, so the screen stays open with no toast.
                        JSONObject result = new JSONObject(b.getString("json"));
                        // A resultCode of "0" counts as success and closes the screen; any other
                        // code, or none (a failed request), shows a toast and keeps the typed text.
                        if("0".equals(result.optString("resultCode"))){
                            GroupSendAuthActivity.this.finish();
                        }else{
                            Toast.makeText(GroupSendAuthActivity.this, GroupSendAuthActivity.this.getResources().getString(R.string.send_fail), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, ""+e);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(this.getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
        // Must be set before any GroupAuthThread starts, since run() reads the user id from it.
        shared = this.getSharedPreferences("solverix",MODE_PRIVATE);
        setContentView(R.layout.group_send_auth_msg);
        contentEt = (EditText)findViewById(R.id.group_send_auth_et);
        Intent intent = getIntent();
        groupId = intent.getStringExtra("groupId");
        // Missing boolean extras default to false.
        isJoined = intent.getBooleanExtra("isJoined",false);
        isManager= intent.getBooleanExtra("isManager",false);
        isMainGroup= intent.getBooleanExtra("isMainGroup",false);
        super.onCreate(savedInstanceState);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // This menu supplies sure_item, which onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.sure,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.sure_item:
                String content = contentEt.getText().toString();
                // Empty text shows a toast and sends nothing.
                if(StringUtils.isNotEmpty(content)){
                    // Each confirm tap starts its own thread, so two taps send two applications.
                    new GroupAuthThread(content).start();
                }else{
                    Toast.makeText(this, getResources().getString(R.string.please_input_content), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Runs the network request off the main thread and reports back only through handler.
     */
    private class GroupAuthThread extends Thread implements Runnable
    {

        public GroupAuthThread(String content)
        {
            this.content = content;
        }
        @Override
        public void run()
        {
            try{
                // If no user id is saved, run() ends without a request or a message, and the
                // screen gives no feedback.
                String userId = shared.getString("userId",null);
                if(userId!=null){
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();  
                    nvps.add(new BasicNameValuePair("userId",userId)); 
                    nvps.add(new BasicNameValuePair("targetId",groupId)); 
                    nvps.add(new BasicNameValuePair("applyContent",content)); 
                    JSONObject jobj = NetworkUtils.requestUrlByGet(nvps, "/apply/applyJoinGroup", shared);
                    // A null reply sends no message, so the handler never runs and the screen
                    // stays open.
                    if(jobj!=null){
                        Message msg = new Message();
                        msg.what = 0;
                        Bundle b = new Bundle();
                        b.putString("json", jobj.toString());
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                }
            }catch(Exception e){
                // Any failure here is only logged; the user sees nothing.
                Log.e(TAG, ""+e);
            }
        }
        
        private String content;
    }
}

/*
 * Shows an invite code for one group, fetched on demand, and lets the user copy it or leave. The
 * group comes from the "groupId" intent extra read in onCreate, and the user comes from the
 * "userId" entry of the "solverix" preferences. Pressing the generate button starts an
 * InviteThread that calls "/group/genInviteCode" off the main thread and passes the "datas" object
 * to handler as a JSON string. The handler stores "inviteCode" in code and shows it. The copy
 * button reads that same code field, so it has something to copy only after a reply has been
 * handled.
 */
package com.solverix.group.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GroupInviteCodeActivity extends Activity {
    
    private static final String TAG = "GroupInviteCodeActivity";
    
    /**
     * All three buttons share the single clickListener, which tells them apart by view id.
     */
    private Button genCodeBtn,copyCodeBtn,returnBtn;
    
    private SharedPreferences shared;
    
    private String groupId;
    
    private ActionBar actionBar;
    
    private TextView codeTv;
    
    /**
     * Last invite code received, null until the first successful reply; each later reply replaces
     * it. Only handler writes it and the copy button reads it, both on the main thread.
     */
    private String code;
    
    private View.OnClickListener clickListener = new View.OnClickListener(){
        
        @Override
        public void onClick(View v) {            
            switch(v.getId()){
                case R.id.group_invite_gen_btn:
                    // Each press starts a new request thread with no check for one already
                    // running, so the reply handled last decides the shown code.
                    new InviteThread().start();
                    break;
                case R.id.group_invite_copy_btn:
                    // When no code has arrived yet, the user is asked to generate one instead of
                    // copying.
                    if(StringUtils.isNotEmpty(code)){
                        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip is plain text labelled "Invite Code" and holds only the code
                        // itself.
                        ClipData clipData = ClipData.newPlainText("Invite Code",code);
                        clip.setPrimaryClip(clipData);
                        Toast.makeText(GroupInviteCodeActivity.this, getResources().getString(R.string.copy_success), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(GroupInviteCodeActivity.this, getResources().getString(R.string.please_gen_invite_code), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.group_invite_finish_btn:
                    finish();
                    break;
                default :
                    break;
            }
        }
    };
    
    /**
     * Created during field initialisation, so it is bound to the looper of the thread building the
     * activity, normally the main thread. That lets handleMessage touch codeTv, which InviteThread
     * cannot do.
     */
    private Handler handler = new Handler(){
        
        public void handleMessage(Message msg) {
            Bundle date = msg.getData();
            switch (msg.what){
                case 0:
                    try {
                        // The string is the "datas" object sent by InviteThread. A missing
                        // "inviteCode" throws and is logged, leaving code and the text view as
                        // they were.
                        JSONObject json = new JSONObject(date.getString("json"));
                        code = json.getString("inviteCode");
                        codeTv.setText(code);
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
        setContentView(R.layout.group_invite_code);
        
        actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
        
        shared = getSharedPreferences("solverix", MODE_PRIVATE);
        
        genCodeBtn = (Button) findViewById(R.id.group_invite_gen_btn);
        copyCodeBtn = (Button) findViewById(R.id.group_invite_copy_btn);
        returnBtn = (Button) findViewById(R.id.group_invite_finish_btn);
        
        genCodeBtn.setOnClickListener(clickListener);
        copyCodeBtn.setOnClickListener(clickListener);
        returnBtn.setOnClickListener(clickListener);
        
        codeTv =  (TextView) findViewById(R.id.group_invite_code_tv);
        
        // Read once here and sent unchanged with every invite request.
        groupId = getIntent().getStringExtra("groupId");
        
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:break;
        }
        return super.onOptionsItemSelected(item);
    }

    private class InviteThread extends Thread implements Runnable {
        
        @Override
        public void run(){
            try {
                // Without a stored userId no request is made, and the button does nothing visible.
                String userId = shared.getString("userId", null);
                if(userId != null){
                    List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                    paramList.add(new BasicNameValuePair("userId", userId));
                    paramList.add(new BasicNameValuePair("groupId", groupId));
                    // A null reply sends nothing. A reply without "datas" throws inside
                    // getJSONObject and is only logged, so the screen keeps its previous code.
                    JSONObject json = NetworkUtils.requestUrlByGet(paramList, "/group/genInviteCode", shared);
                    if(json != null){
                        Message msg = new Message();
                        msg.what = 0;
                        Bundle date = new Bundle();
                        date.putString("json", json.getJSONObject("datas").toString());
                        msg.setData(date);
                        handler.sendMessage(msg);
                    }    
                }
            } catch (Exception e) {
                Log.e(TAG, "" + e);
            }
            
        }
    }

}

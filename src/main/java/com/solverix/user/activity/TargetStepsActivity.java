/*
 * Lets the user pick a step target on a seek bar and save it to the server. The bar and its label
 * start from the targetSteps preference, or from 3000 if none is saved. Each move of the bar
 * rewrites the label, and the label text is what gets sent. Saving runs TargetThread off the UI
 * thread, which posts the reply to the handler; only on resultCode "0" is the label written back
 * to preferences and RunActivity opened.
 */
package com.solverix.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solverix.R;
import com.solverix.device.activity.RunActivity;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TargetStepsActivity extends Activity {
	private final String tag="TargetStepsActivity";
	private SharedPreferences shared;
	private SeekBar seekBar;
	private TextView stepsTv;
	private ImageView saveTargetIv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.target_steps);
		getActionBar().setHomeButtonEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		
		shared=getSharedPreferences("solverix",Activity.MODE_PRIVATE);
		
		stepsTv=(TextView) findViewById(R.id.target_steps_tv);
		saveTargetIv=(ImageView) findViewById(R.id.save_target_iv);
		saveTargetIv.setOnClickListener(saveTargetListener);
		seekBar=(SeekBar) findViewById(R.id.target_steps_sb);
		seekBar.setOnSeekBarChangeListener(changeStepsListener);
		
		String targetSteps=shared.getString("targetSteps", null);
		if(StringUtils.isNotEmpty(targetSteps)){
			// The stored value was copied from the label, which holds the progress as an integer,
			// so parseInt expects digits here; a non-numeric value would throw out of onCreate.
			seekBar.setProgress(Integer.parseInt(targetSteps));
			stepsTv.setText(targetSteps);
		}else{
			seekBar.setProgress(3000);
			stepsTv.setText("3000");
		}
		
		super.onCreate(savedInstanceState);
	}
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
	
	private SeekBar.OnSeekBarChangeListener changeStepsListener=new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// Fires for user drags and for setProgress calls alike, since fromUser is not checked.
			stepsTv.setText(""+progress);
		}
	};
	private View.OnClickListener saveTargetListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new TargetThread().start();
			
		}
	};
	private class TargetThread extends Thread implements Runnable{
		@Override
		public void run() {
			try{
				String userId=shared.getString("userId",null);
				if(StringUtils.isNotEmpty(userId)){
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					// Reads the label rather than the bar, so the value sent is whatever text the
					// label shows when the thread runs.
					params.add(new BasicNameValuePair("targetSteps", stepsTv.getText().toString()));
					// When the request throws, no message is posted; the failure is only logged
					// and the screen stays as it is.
					JSONObject json = NetworkUtils.requestUrlByGet(params,"/user/settingUserTarget",shared);
					Message msg=new Message();
					msg.what=0;
					Bundle data=new Bundle();
					data.putString("json", json.toString());
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}catch(Exception e){
				Log.e(tag,e+"");
			}
		}
	}
	/**
	 * Created with the activity, so it is bound to the main looper and the preference write and
	 * startActivity run on the UI thread.
	 */
	private Handler handler= new Handler(){
		public void handleMessage(Message msg) {
			Bundle data=msg.getData();
			switch (msg.what) {
			case 0:
				try {
					JSONObject json=new JSONObject(data.getString("json"));
					String resultCode=json.getString("resultCode");
					if("0".equals(resultCode)){
						SharedPreferences.Editor edit=shared.edit();
						// Stores the label as it reads when the reply is handled; onCreate parses
						// this value back on the next visit.
						edit.putString("targetSteps", stepsTv.getText().toString());
						edit.commit();
						Intent intent=new Intent(TargetStepsActivity.this,RunActivity.class);
						// The screen is not finished, so Back from RunActivity returns here.
						startActivity(intent);
					}
				} catch (Exception e) {
					Log.e(tag,e+"");
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
}

/*
 * Loads the user's profile into an edit form and saves height, weight and birthday back.
 * initThread fetches the profile once and posts it as message 0, whose handler fills the name,
 * gender buttons, date picker and text fields. Tapping settingStepsTv checks that height and
 * weight are filled and starts UserSaveThread, which posts the reply as message 1. On a "0" result
 * the handler opens TargetStepsActivity; otherwise it shows a failure toast. The gender buttons
 * only swap backgrounds, and the save request carries userId, height, weight and birthday.
 */
package com.solverix.user.activity;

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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserEditActivity extends Activity {
	private final String TAG="UserEditActivity";
	private ActionBar actionBar;
	private SharedPreferences shared;
	private TextView settingStepsTv;
	private EditText heightEt;
	private EditText weightEt;
	private DatePicker birthdayDp;
	private TextView gender;
	private Button femaleBtn;
	private Button maleBtn;
	/**
	 * Height and weight are copied from the text fields by the save click and read by
	 * UserSaveThread. The handler's locals of the same names don't touch them.
	 */
	private String height;
	private String weight;
	private TextView userNameTv;
	/**
	 * The birthday as yyyy-MM-dd, sent on save. It takes the loaded value and then follows the
	 * date picker.
	 */
	private String qbirthday;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.user_edit);
		actionBar=getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		
		shared=getSharedPreferences("solverix", Activity.MODE_PRIVATE);
		
		settingStepsTv=(TextView) findViewById(R.id.setting_steps_tv);
		settingStepsTv.setOnClickListener(stepsListener);
		
		heightEt=(EditText) findViewById(R.id.user_edit_height_et);
		weightEt=(EditText) findViewById(R.id.user_edit_weight_et);
		birthdayDp=(DatePicker) findViewById(R.id.birthday_edit_dp);
		femaleBtn=(Button) findViewById(R.id.female_btn);
		femaleBtn.setOnClickListener(tabSwitchListener);
		maleBtn=(Button) findViewById(R.id.male_btn);
		maleBtn.setOnClickListener(tabSwitchListener);
		userNameTv=(TextView) findViewById(R.id.user_edit_user_name_tv);
		
		// initThread is a single Thread object, so it can be started only once; a second start()
		// would throw IllegalThreadStateException.
		initThread.start();
		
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
	/**
	 * Swaps backgrounds so that the pressed button shows the light image and the other shows the
	 * black one.
	 */
	private View.OnClickListener tabSwitchListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.female_btn:
				femaleBtn.setBackgroundResource(R.drawable.regedit_left_light);
				maleBtn.setBackgroundResource(R.drawable.regedit_right_black);
				break;
			case R.id.male_btn:
				femaleBtn.setBackgroundResource(R.drawable.regedit_left_black);
				maleBtn.setBackgroundResource(R.drawable.regedit_right_light);
				break;
			default:
				break;
			}
		}
	};
	private View.OnClickListener stepsListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			  height=heightEt.getText().toString();
			  weight=weightEt.getText().toString();
			  // A blank height is reported first, and the save thread starts only once both fields
			  // are non-empty.
			  if(StringUtils.isEmpty(height)){
				  Toast.makeText(UserEditActivity.this,getResources().getString(R.string.please_input_height),Toast.LENGTH_SHORT).show();
			  }else if(StringUtils.isEmpty(weight)){
				  Toast.makeText(UserEditActivity.this,getResources().getString(R.string.please_input_weight),Toast.LENGTH_SHORT).show();
			  }else{
				 new UserSaveThread().start();
			  }
		  }
	};
	
	private Thread initThread= new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				String userId=shared.getString("userId",null);
				if(StringUtils.isNotEmpty(userId)){
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					
					JSONObject json = NetworkUtils.requestUrlByGet(params,"/user/toSettingUserInfo",shared);
					// A reply without "datas" posts nothing, leaving the form at its layout
					// defaults.
					if(!json.isNull("datas")){
						JSONObject jsonO=json.getJSONObject("datas");
						Message msg=new Message();
						msg.what=0;
						Bundle data=new Bundle();
						data.putString("json", jsonO.toString());
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e+"");
			}
		}
	});
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			Bundle data=msg.getData();
			switch (msg.what) {
			case 0:
				try {
					JSONObject json=new JSONObject(data.getString("json"));
					String userName=json.getString("userName");
					String birthday=json.getString("birthday");
					String height=json.getString("height");
					String weight=json.getString("weight");
					String gender=json.getString("gender");
					// "0" lights the male button and any other value lights the female one,
					// matching the backgrounds tabSwitchListener sets on a press.
					if("0".equals(gender)){
						femaleBtn.setBackgroundResource(R.drawable.regedit_left_black);
						maleBtn.setBackgroundResource(R.drawable.regedit_right_light);
					}else{
						femaleBtn.setBackgroundResource(R.drawable.regedit_left_light);
						maleBtn.setBackgroundResource(R.drawable.regedit_right_black);
					}
					if(StringUtils.isNotEmpty(userName)){
						userNameTv.setText(userName);
					}
					// With no birthday ("") the picker starts at today and still gets the listener, so a
					// picked date is saved.
					if(birthday!=null){
						qbirthday=birthday;
						SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
						Calendar cal=Calendar.getInstance();
						// A birthday that isn't yyyy-MM-dd makes parse throw, which skips the rest
						// of this try block, so the picker listener, height and weight are all
						// left unset.
						if(StringUtils.isNotEmpty(birthday)) cal.setTime(sdf.parse(birthday));
						@SuppressWarnings("unused")
						SimpleDateFormat sdf0=new SimpleDateFormat("yyyy年MM月dd日");
						// Calendar.MONTH and the picker both count months from 0, so the month
						// passes straight through. init sets the starting date and the change
						// listener together.
						birthdayDp.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
							@Override
							public void onDateChanged(DatePicker dp, int year, int month, int day) {
								// Converts the picker's 0-based month back and pads month and day
								// to two digits: year 2001, month 2, day 5 gives "2001-03-05".
								qbirthday=year+"-"+((month+1)<10?"0"+(month+1):(month+1))+"-"+(day<10?"0"+day:day);
							}
						});
					}
					if(StringUtils.isNotEmpty(height)){
						heightEt.setText(height);
					}
					if(StringUtils.isNotEmpty(weight)){
						weightEt.setText(weight);
					}
				} catch (Exception e) {
					Log.e(TAG, e+"");
				}
				break;
			case 1:
				try {
					JSONObject json=new JSONObject(data.getString("json"));
					// A reply without resultCode throws and is only logged, so neither the next
					// screen nor the toast appears.
					if("0".equals(json.getString("resultCode"))){
						Intent intent=new Intent(UserEditActivity.this,TargetStepsActivity.class);
						startActivity(intent);
					}else{
						Toast.makeText(UserEditActivity.this, getResources().getString(R.string.save_fail),Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Log.e(TAG, e+"");
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	private class UserSaveThread extends Thread implements Runnable{
		@Override
		public void run() {
			try {
				String userId=shared.getString("userId",null);
				if(StringUtils.isNotEmpty(userId)){
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					params.add(new BasicNameValuePair("height", height));
					params.add(new BasicNameValuePair("weight", weight));
					// Empty when no birthday was loaded or picked.
					params.add(new BasicNameValuePair("birthday", qbirthday));
					
					// The reply comes back to the handler as message 1. A failed request posts
					// nothing, so no toast appears.
					JSONObject json = NetworkUtils.requestUrlByGet(params,"/user/updatePersonalInfo",shared);
					Message msg=new Message();
					msg.what=1;
					Bundle data=new Bundle();
					data.putString("json", json.toString());
					msg.setData(data);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Log.e(TAG, e+"");
			}
		}
	}
}

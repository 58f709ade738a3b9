/*
 * Shows a group's card (name, number and head image) with a QR code built locally from a download
 * link, and lets the user share the screen. Every displayed value comes from the launching intent.
 * The share icon opens a four-item list: positions 0 and 1 send a fresh screenshot to the WeChat
 * timeline or a WeChat chat, position 2 saves a screenshot to the SD card and shares its path to
 * Qzone, and position 3 posts to Sina Weibo through the Umeng controller. The Tencent instance is
 * static, so it is created on the first onCreate and reused by later instances of this screen.
 */
package com.solverix.group.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.task.ImageDownloadTask;
import com.solverix.util.AsynImageLoader;
import com.solverix.util.FileUtils;
import com.solverix.util.MMAlert;
import com.solverix.util.MobileUtils;
import com.solverix.util.ScreenShootUtils;
import com.solverix.util.ShareUtils;
import com.solverix.util.StringUtils;
import com.solverix.util.TwoCodeUtils;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.socialize.bean.MultiStatus;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.io.File;
import java.util.ArrayList;

/**
 * 群组二维码
 */
public class GroupTwoCodeActivity extends Activity implements AsynImageLoader.ImageCallback
{
    private static final String TAG = "GroupTwoCodeActivity";
    //群号
    private TextView groupNumberTv;
    //群组名称
    private TextView groupNameTv;
    //用户头像
    private ImageView headIv;
    //用户二维码
    private ImageView twoCodeIv;
    //actionbar
    private ActionBar actionBar;
    
    private String groupId;
    
    private String headUrl;
    
    private String returnClass;
    //分享
    private ImageView shareIv;
    
    /**
     * Static and shared by every instance of this activity; it is created only when still null,
     * and its token feeds each new QzoneShare.
     */
    public static Tencent mTencent;
    
    /**
     * Created anew on each onCreate and used by both WeChat share cases.
     */
    private IWXAPI api;
    
    /**
     * These values are positions in the list built from R.array.send_img_item, so that array's
     * order must match 0 to 3 as the switch below expects.
     */
    private static final int MMAlertSelect1 = 0;
    private static final int MMAlertSelect2 = 1;
    private static final int MMAlertSelect3 = 2;
    private static final int MMAlertSelect4 = 3;
    //分享类型
    private int shareType = 1;
    //QQ空间分享
    private QzoneShare mQzoneShare;
    //自带分享控制器  
    final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.group_two_code);
        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setBackgroundDrawable(this.getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
        groupNameTv = (TextView)findViewById(R.id.two_code_group_name_tv);
        groupNumberTv = (TextView)findViewById(R.id.two_code_group_number_tv);
        headIv = (ImageView)findViewById(R.id.two_code_group_head_iv);
        twoCodeIv = (ImageView)findViewById(R.id.group_two_code_iv);
        Intent intent = getIntent();
        returnClass = intent.getStringExtra("returnClass");
        groupId = intent.getStringExtra("groupId");
        headUrl = intent.getStringExtra("headUrl");
        if(StringUtils.isNotEmpty(headUrl)){
            new ImageDownloadTask().execute(headUrl,headIv);
        }
        
        api = WXAPIFactory.createWXAPI(this,"YOUR_WX_APP_ID");
        // The null check makes the static instance survive across screens instead of being
        // recreated.
        if(mTencent==null){
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        }
        mQzoneShare = new QzoneShare(GroupTwoCodeActivity.this, mTencent.getQQToken());
        shareIv = (ImageView)findViewById(R.id.group_info_share_iv);
        shareIv.setOnClickListener(shareClickListener);
        groupNameTv.setText(intent.getStringExtra("groupName"));
        // Label, colon and number; for example a label "No" and a groupNumber extra of 1001
        // display "No:1001".
        groupNumberTv.setText(getResources().getString(R.string.personal_info_quzouzou_number)+":"+intent.getStringExtra("groupNumber"));
        //生成二维码
        try{
            // The query carries type=group, groupId set to the group number rather than the
            // groupId extra, OSType=android and the device uuid; for group number 1001 the tail
            // reads "type=group&groupId=1001&OSType=android&uuid=" followed by the uuid.
            StringBuilder sb = new StringBuilder();
            sb.append("http://api.service.example:8080/eas/").append("download?type=");
            sb.append("group&groupId=").append(intent.getStringExtra("groupNumber"));
            sb.append("&OSType=android&uuid=").append(MobileUtils.getUUID(this,this.getContentResolver()));
            // Encodes the link into a 400 by 400 pixel bitmap; any exception is only logged and
            // the code view stays empty.
            Bitmap bitmap = TwoCodeUtils.generateTwoCode(sb.toString(),400,400);
            twoCodeIv.setImageBitmap(bitmap);
        }catch(Exception e){
            Log.e(TAG, ""+e);
        }
        // This local variable shadows the field; a non-empty URL also starts AsynImageLoader,
        // which returns the image through loadImage.
        String headUrl = intent.getStringExtra("headUrl");
        if(StringUtils.isNotEmpty(headUrl)){
            new AsynImageLoader(headUrl,this);
        }
        super.onCreate(savedInstanceState);
    }
     
     /**
      * 分享空间
      * @param params
      */
     private void doShareToQzone(final Bundle params) 
     {
    	 final GroupTwoCodeActivity activity = this;  
 		// shareToQzone is called from a new thread; its listener only prints to standard output,
 		// so the user gets no feedback on cancel, error or completion.
 		new Thread(new Runnable() { 
 		    @Override  
 		   public void run() {  
 		        mQzoneShare.shareToQzone(activity, params, new IUiListener() {  

 		            @Override  
 		            public void onCancel() {  
 		                System.out.println("onCancel ----share to Qzone");  
 		            }  

 		            @Override  
 		            public void onError(UiError e) {  
 		                System.out.println("onError ----share to Qzone"+e.errorDetail);  
 		                System.out.println("onError ----share to Qzone"+e.errorMessage);  
 		            }  

 		            @Override  
 		            public void onComplete(Object response) {  
 		                System.out.println("onComplete ----share to Qzone");  
 		            }  
 		        });  
 		       
 		    }  
 		}).start();
     }
     
    /**
     * 分享至微博或微信
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v)
        {
            // Shows the share options with this screen as owner; the callback receives the index
            // of the chosen item.
            MMAlert.showAlert(GroupTwoCodeActivity.this, GroupTwoCodeActivity.this.getString(R.string.share), GroupTwoCodeActivity.this.getResources().getStringArray(R.array.send_img_item),null, new MMAlert.OnAlertSelectId(){
                @Override
                public void onClick(int whichButton)
                {
                    switch(whichButton){
                        case MMAlertSelect1:
                        	// Each WeChat case takes a new screenshot of this activity, passes it
                        	// with the scene constant (timeline or session) to ShareUtils.shareWX,
                        	// then recycles it.
                        	Bitmap bitmap = ScreenShootUtils.shoot(GroupTwoCodeActivity.this, null);
							ShareUtils.shareWX(bitmap, GroupTwoCodeActivity.this.api,SendMessageToWX.Req.WXSceneTimeline);
                            bitmap.recycle();
                            break;
                        case MMAlertSelect2:
                        	Bitmap bitmap2 = ScreenShootUtils.shoot(GroupTwoCodeActivity.this, null);
							ShareUtils.shareWX(bitmap2, GroupTwoCodeActivity.this.api,SendMessageToWX.Req.WXSceneSession);
                            bitmap2.recycle();
                            break;
                        case MMAlertSelect3:
                        	// A fixed file name under the SD card root, so each Qzone share
                        	// overwrites the previous screenshot.
                        	File file = new File(FileUtils.getSDCardPath()+"/quzouzou.png");
                        	file = ScreenShootUtils.shootToLocal(GroupTwoCodeActivity.this, file);
                        	// shootToLocal returns null on failure; the toast and break stop
                        	// before anything is sent to Qzone.
                        	if (file == null) {
                        		Toast.makeText(GroupTwoCodeActivity.this, R.string.save_fail, Toast.LENGTH_SHORT).show();
                        		break;
                        	}
                        	final Bundle params = new Bundle();  
                            params.putInt("req_type", shareType);  
                            params.putString("title", "趣走走");  
                            params.putString("summary","让运动更有趣！");  
                            params.putString("targetUrl", "http://www.app-host.example");  
                            params.putString("imageLocalUrl",file.getAbsolutePath());  
                            // The image list stays empty; the picture reaches Qzone only through
                            // imageLocalUrl.
                            ArrayList<String> imageUrls = new ArrayList<String>();  
                            params.putStringArrayList("imageUrl", imageUrls);   
                            doShareToQzone(params);
                            break;
                        case MMAlertSelect4:
                             // Posts through Umeng to Sina Weibo; a toast shows when the post
                             // starts, and another shows the status text when it completes.
                             mController.postShareMulti(GroupTwoCodeActivity.this, new SocializeListeners.MulStatusListener(){
               				      @Override
              				      public void onStart() {
             				        	  Toast.makeText(GroupTwoCodeActivity.this, "开始分享." , Toast.LENGTH_SHORT ).show();
             				      }
               				      
    	          				@Override
    	          				public void onComplete(MultiStatus snsStatus, int status,SocializeEntity entity)
    	          				{
    	          					Toast.makeText(GroupTwoCodeActivity.this, snsStatus.toString() , Toast.LENGTH_LONG ).show();
    	          				} } , SHARE_MEDIA.SINA );
                             break;
                    }
                }
            });
        }
    };
    
    
    @Override
    public void loadImage(Bitmap bitmap)
    {
        // AsynImageLoader callback that sets the head image.
        headIv.setImageBitmap(bitmap);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the up button is handled here; any other item goes straight to the superclass.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
}

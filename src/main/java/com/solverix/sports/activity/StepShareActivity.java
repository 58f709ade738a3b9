/*
 * Builds the step-sharing screen: a ViewFlipper of share pages, the user's head image, name and
 * gender icon read from saved preferences, and buttons for four share targets. onCreate hides the
 * action bar, inflates the layout and runs initViews to bind views and create the share clients.
 * Only after that does it start ShareDataThread, so the views exist before that thread is started.
 * shareInBackground hands a Bundle of parameters to ShareTask on a new thread.
 */
package com.solverix.sports.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solverix.R;
import com.solverix.common.activity.BaseActivity;
import com.solverix.util.ImageLoader;
import com.solverix.util.StringUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class StepShareActivity extends BaseActivity {

    TextView todayDateText, todayStepsText, todayDistanceText;
    ViewFlipper shareFlipper;

    TextView shDistanceText, shPassLocationText, shWillArriveText;
    TextView gzDistanceText, gzPassLocationText, gzWillArriveText;
    TextView bjDistanceText, bjPassLocationText, bjWillArriveText;

    int currentPage = 1;
    float touchStartX, touchStartY;

    private ImageView genderImage;

    Bitmap shareBitmap;

    com.umeng.socialize.b.f umengShare = com.umeng.socialize.b.e.a("com.umeng.share");

    private com.tencent.b.b.c.a_2 wxApi;

    /**
     * Static, so it is created once by the first initViews call and reused by every later instance
     * in the same process.
     */
    public static com.tencent.tauth.c tencentAuth;

    com.tencent.connect.c.d qqShare;

    /**
     * A single listener object serves the close icon and all four share icons.
     */
    private View.OnClickListener closeClickListener = new ShareButtonClickListener(this);

    private View.OnTouchListener flipTouchListener = new FlipperTouchListener(this);

    /**
     * Month-day pattern with literal CJK characters.
     */
    SimpleDateFormat shareDateFormat = new SimpleDateFormat("MM月dd");
    /**
     * Keeps at most one decimal and drops a trailing zero, so 3.46 becomes 3.5 and 3.0 becomes 3.
     */
    DecimalFormat distanceFormat = new DecimalFormat("#.#");

    /**
     * Maps a share action code to its name. Codes 1, 2 and 5 to 9 have names, and any other code,
     * 3 and 4 included, gives UNKNOWN.
     */
    public static String actionName(int msg) {
        String ret = "UNKNOWN";
        switch (msg) {
            case 1:
                ret = "ACTION_AUTHORIZING";
                break;
            case 2:
                ret = "ACTION_GETTING_FRIEND_LIST";
                break;
            case 5:
                ret = "ACTION_SENDING_DIRECT_MESSAGE";
                break;
            case 6:
                ret = "ACTION_FOLLOWING_USER";
                break;
            case 7:
                ret = "ACTION_TIMELINE";
                break;
            case 8:
                ret = "ACTION_USER_INFOR";
                break;
            case 9:
                ret = "ACTION_SHARE";
                break;
        }
        return ret;

    }

    private void initViews() {

        shareFlipper = (ViewFlipper) findViewById(R.id.share_view_flipper);
        shareFlipper.setOnTouchListener(flipTouchListener);

        ImageView shareHead = (ImageView) findViewById(R.id.share_head_iv);
        TextView shareUserName = (TextView) findViewById(R.id.share_user_name_tv);

        ImageView shareCloseImage = (ImageView) findViewById(R.id.share_close_iv);
        shareCloseImage.setOnClickListener(closeClickListener);

        todayDateText = (TextView) findViewById(R.id.today_date_tv);
        todayStepsText = (TextView) findViewById(R.id.today_steps_tv);
        todayDistanceText = (TextView) findViewById(R.id.today_distance_tv);

        shDistanceText = (TextView) findViewById(R.id.share_sh_distance);
        shPassLocationText = (TextView) findViewById(R.id.share_sh_pass_location);
        shWillArriveText = (TextView) findViewById(R.id.share_sh_will_arrive);

        bjDistanceText = (TextView) findViewById(R.id.share_bj_distance);
        bjPassLocationText = (TextView) findViewById(R.id.share_bj_pass_location);
        bjWillArriveText = (TextView) findViewById(R.id.share_bj_will_arrive);

        gzDistanceText = (TextView) findViewById(R.id.share_gz_distance);
        gzPassLocationText = (TextView) findViewById(R.id.share_gz_pass_location);
        gzWillArriveText = (TextView) findViewById(R.id.share_gz_will_arrive);

        genderImage = (ImageView) findViewById(R.id.share_user_gender);
        // A missing gender defaults to "0" and so shows the male icon; any other stored value
        // shows the female icon.
        if ("0".equals(prefs.getString("gender", "0"))) {
            genderImage.setImageResource(R.drawable.share_male);
        } else {
            genderImage.setImageResource(R.drawable.share_female);
        }

        String shareHeadUrl = prefs.getString("headUrl", null);
        String shareUserNameStr = prefs.getString("userName", null);

        // The head image and name are only set when the stored values are non-empty; otherwise the
        // layout's defaults stay.
        if (StringUtil.isNotEmpty(shareHeadUrl)) {
            ImageLoader.loadImage(this, shareHead, shareHeadUrl);
        }

        if (StringUtil.isNotEmpty(shareUserNameStr)) {
            shareUserName.setText(shareUserNameStr);
        }

        cn.sharesdk.framework.h.a(this);

        ImageView shareQq = (ImageView) findViewById(R.id.share_qq);
        ImageView shareWx = (ImageView) findViewById(R.id.share_wx);
        ImageView shareFriend = (ImageView) findViewById(R.id.share_friend);
        ImageView shareWb = (ImageView) findViewById(R.id.share_wb);

        shareQq.setOnClickListener(closeClickListener);
        shareWx.setOnClickListener(closeClickListener);
        shareFriend.setOnClickListener(closeClickListener);
        shareWb.setOnClickListener(closeClickListener);

        wxApi = com.tencent.b.b.c.b.a(this, "YOUR_WECHAT_APP_ID");

        // Only the first call creates tencentAuth, while qqShare is rebuilt from it on every call.
        if (tencentAuth == null) {
            tencentAuth = com.tencent.tauth.c.a("YOUR_QQ_APP_ID", this);
        }

        qqShare = new com.tencent.connect.c.d(this, tencentAuth.c());

    }

    /**
     * Runs ShareTask off the UI thread, passing this activity twice along with params.
     */
    private void shareInBackground(final Bundle params) {
        new Thread(new ShareTask(this, this, params)).start();
    }

    Handler shareHandler = new ShareHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.hide();
        setContentView(R.layout.step_share);
        initViews();
        new ShareDataThread(this).start();
    }

}

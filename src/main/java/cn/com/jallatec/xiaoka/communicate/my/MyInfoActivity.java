/*
 * Shows and edits the signed-in user's profile: display name, signature, gender, birthday, avatar,
 * QR number, city and car model. onCreate fills the name views from the messaging SDK's user id or
 * a masked login id, then fetches city and car model on a worker thread and posts them to handler.
 * Each onResume reloads the avatar with Glide and runs UserInfoLoadTask, whose showProfile fills
 * the views and caches nickname, signature, birthday and sexValue. onClick passes those cached
 * values to the edit screens, and onActivityResult writes back the city and car model the pickers
 * return.
 */
package cn.com.jallatec.xiaoka.communicate.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseAsyncTask;
import cn.com.jallatec.xiaoka.communicate.utils.PhoneNumberUtils;
import cn.com.jallatec.xiaoka.domain.UserInfo;
import cn.com.jallatec.xiaoka.domain.UserInfoDetails;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.util.UserRequest;
import cn.com.jallatec.xiaoka.view.MyChooseCarModelActivity;
import cn.com.jallatec.xiaoka.view.MyCityActivityu;
import cn.com.jallatec.xiaoka.view.custom.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.m800.sdk.M800SDK;
import com.m800.sdk.user.UserProfileService;
import com.m800.sdk.contact.IM800UserProfile;

/**
 * 我的资料
 */
public class MyInfoActivity extends BaseActivity {
    private ImageButton menuButton;

    private TextView cityView;
    private TextView carModelView;
    private TextView phoneView;
    private TextView sexView;
    private TextView nicknameView;
    private TextView signatureView;
    private TextView birthdayView;
    private TextView nameView;
    private TextView accountPhoneView;
    private UserProfileService accountManager;
    private ProfileSnapshot profile;
    private RelativeLayout nicknameRow;
    private RelativeLayout signatureRow;
    private RelativeLayout birthdayRow;
    private RelativeLayout cityRow;
    private RelativeLayout carModelRow;
    private RelativeLayout sexRow;
    private RelativeLayout qrCodeRow;
    private RelativeLayout avatarRow;
    private CircleImageView headImage;
    private ImageView qrCodeImage;
    private ImageView headerImage;
    /**
     * Values that onClick sends as extras: qrCodeNumber is set in onCreate, and the other three
     * are set only in showProfile, so they are null until the load task has delivered.
     */
    String qrCodeNumber;
    String nickname;
    String signature;
    String birthday;
    /**
     * Request codes for the car model and city pickers; onActivityResult compares requestCode
     * against them to tell which picker answered.
     */
    private final int requestCarModel=0x1001;
    private final int requestCity=0x1002;
    /**
     * Receives the sex code and birthday that showProfile derives.
     */
    private UserInfo userInfo;
    /**
     * Gender code sent to SexActivity: 0 for Male, 1 for Female, and -1 for unset or any other
     * value, as showProfile maps it.
     */
    int sexValue=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myinfo);
        LogUtils.debug("MyInfoActivity.onCreate");
        setTitle2("我的资料");
        userInfo=new UserInfo();

        // May be null; every use in this class checks it first, and UserInfoLoadTask reads it
        // without a check only because onResume starts the task when it is non-null.
        accountManager = M800SDK.getInstance().getAccountManager();
        avatarRow = (RelativeLayout) findViewById(R.id.autotouxiang);
        menuButton = (ImageButton) findViewById(R.id.menuButton);
        accountPhoneView = (TextView) findViewById(R.id.tv_info_phone);
        qrCodeRow = (RelativeLayout) findViewById(R.id.auto_weierma);
        nicknameRow = (RelativeLayout) findViewById(R.id.autonicheng);
        sexRow = (RelativeLayout) findViewById(R.id.auto_sex);
        signatureRow = (RelativeLayout) findViewById(R.id.autoqianming);
        birthdayRow = (RelativeLayout) findViewById(R.id.autoriqi);
        cityRow = (RelativeLayout) findViewById(R.id.autodiqu);
        carModelRow = (RelativeLayout) findViewById(R.id.autochexing);
        sexView=(TextView)findViewById(R.id.tv_sex);
        headImage=(CircleImageView)findViewById(R.id.im_my_hade);
        qrCodeImage=(ImageView)findViewById(R.id.iv_my_erweima);
        headerImage=(ImageView)findViewById(R.id.my_info_header);

        // Each row and the header image route taps to onClick, which switches on the view id.
        headerImage.setOnClickListener(this);
        nicknameRow.setOnClickListener(this);
        signatureRow.setOnClickListener(this);
        birthdayRow.setOnClickListener(this);
        cityRow.setOnClickListener(this);
        carModelRow.setOnClickListener(this);
        sexRow.setOnClickListener(this);
        avatarRow.setOnClickListener(this);
        qrCodeRow.setOnClickListener(this);

        nicknameView = (TextView) findViewById(R.id.niname);
        nameView = (TextView) findViewById(R.id.my_name);
        cityView = (TextView) findViewById(R.id.tv_chengshi);
        carModelView = (TextView) findViewById(R.id.tv_chexing);
        birthdayView = (TextView) findViewById(R.id.date);
        signatureView = (TextView) findViewById(R.id.tv_liao);
        phoneView = (TextView) findViewById(R.id.call_number);
        signatureView.setOnClickListener(this);
        // The SDK user id is shown when present; otherwise the login id is shown masked, and only
        // when it is exactly 11 characters long, so other lengths leave the layout's default text.
        if(accountManager!=null){

            if(StringUtil.isEmpty(accountManager.getUserId())){
                String loginId= LoginUtil.getLoginId();
                if(loginId!=null&&!"".equals(loginId)){
                    if(loginId.length()==11){
                    // Keeps the first 3 and last 4 characters and masks the middle, e.g.
                    // "12345678901" becomes "123" + "****" + "8901" = "123****8901".
                    String cutNumber=loginId.substring(0,3)+"****"+loginId.substring(7,11);
                    nicknameView.setText(cutNumber);
                    nameView.setText(cutNumber);
                    }
                }

            }

            else{
                nameView.setText(accountManager.getUserId());
                nicknameView.setText(accountManager.getUserId());
            }



        }
        else{
            String loginId= LoginUtil.getLoginId();
            if(loginId!=null&&!"".equals(loginId)) {
                if (loginId.length() == 11) {
                    String cutNumber = loginId.substring(0, 3) + "****" + loginId.substring(7, 11);
                    nicknameView.setText(cutNumber);
                    nameView.setText(cutNumber);
                }
            }
        }
        if(accountManager!=null){
            // signatureView shows the account's display name; showProfile later sets it again from
            // the snapshot.
            signatureView.setText(accountManager.getDisplayName());
        }

        // The number taken from the SDK username is both shown and kept for the QR screen.
        String accountPhone=PhoneNumberUtils.extractTrailingNumber(M800SDK.getInstance().getUsername());
        LogUtils.debug("substring"+accountPhone);
        accountPhoneView.setText(accountPhone);
        // The QR card encodes this number in its link.
        qrCodeNumber = accountPhone;
        // The network call runs off the main thread, and its result is handed to handler as a
        // message with what 0 so the views are updated on the thread that created handler. A
        // failure is only logged, leaving city and car model as laid out.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // This local UserInfoDetails hides the UserInfo field of the same name inside
                    // run.
                    UserInfoDetails userInfo=UserRequest.getUserInfo();
                    LogUtils.debug("[MyInfoActivity.userinfo]="+userInfo);
                    Message message=new Message();
                    message.obj=userInfo;
                    message.what=0;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    LogUtils.logError("获取用户信息失败",e);
                }
            }
        }).start();

    }
   @Override
    public void onResume(){
        // Runs every time the activity comes to the front, so the avatar and profile are read
        // again after each return from an edit screen, not just once.
        super.onResume();
        LogUtils.debug("onResume()");
        String imageUrl=null;
        if(accountManager!=null){
            imageUrl= accountManager.getProfileImageUrl();
        }
        if(accountManager!=null){
            new UserInfoLoadTask().execute(new Void[0]);
        }
        if(StringUtil.isNotEmpty(imageUrl)){
            try {
                // Loads into a SimpleTarget with the application context, so the request is not
                // bound to this activity's lifecycle; myhead is shown while loading and on error,
                // and exceptions thrown while setting up the request are only logged.
                Glide.with(getApplicationContext()).load(imageUrl).placeholder(R.mipmap.myhead).error(R.mipmap.myhead).into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable drawable,
                            GlideAnimation<? super GlideDrawable> animation) {
                        headImage.setImageDrawable(drawable);
                    }
                });
            }catch (Exception e){
                LogUtils.logError("获取头像url失败",e);
            }
        }
        else{
            // With no SDK or an empty URL the default avatar is shown.
            headImage.setImageResource(R.mipmap.myhead);
        }

    }
    /**
     * Opens the edit screen for the tapped row, passing the currently cached value; city and car
     * model use startActivityForResult so their choice comes back through onActivityResult.
     */
    public void onClick(View v) {
        super.onClick(v);
        Intent intent = null;
        switch (v.getId()) {
            case R.id.menuButton:
                finish();
                break;
            case R.id.autoriqi:
                LogUtils.debug("传入day"+birthday);
                intent = new Intent(this, MyBirth.class).putExtra("day", birthday);
                startActivity(intent);
                break;
            case R.id.autotouxiang:
                // Avatar, city and car model need the network: without it a long toast is shown
                // and nothing is opened.
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), "无网络连接", Toast.LENGTH_LONG).show();
                    break;
                } else {
                    intent = new Intent(this, MyHeaderview.class);
                    startActivity(intent);
                    break;
                }
            case R.id.autonicheng:
                intent = new Intent(this, MyNiCkname.class).putExtra("infoname", nickname);
                startActivity(intent);
                break;
            case R.id.autoqianming:
                intent = new Intent(this, StatusActivity.class).putExtra("status", signature);
                startActivity(intent);
                break;
            case R.id.auto_weierma:
                intent = new Intent(this, WeiMaActivity.class).putExtra("number", qrCodeNumber);
                startActivity(intent);
                break;
            case R.id.auto_sex:
                intent = new Intent(this,SexActivity.class);
                // Sends the numeric code from sexValue, not the displayed text.
                intent.putExtra("sex", sexValue);
                startActivity(intent);
                break;
            case R.id.autodiqu:
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), "无网络连接", Toast.LENGTH_LONG).show();
                    break;
                } else {
                    intent = new Intent(this, MyCityActivityu.class);
                    startActivityForResult(intent,requestCity);
                    break;
                }
            case R.id.autochexing:
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), "无网络连接", Toast.LENGTH_LONG).show();
                    break;
                } else {
                    intent = new Intent(this, MyChooseCarModelActivity.class);
                    startActivityForResult(intent,requestCarModel);
                    break;
                }
        }
    }

    /**
     * Created during construction on the main thread, so it delivers there. Only what 0 is
     * handled, and a null payload changes nothing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==0){
                UserInfoDetails userInfo=(UserInfoDetails)msg.obj;
                if(userInfo!=null) {
                    String brandname=userInfo.getBRANDNAME();
                    String modelname=userInfo.getMODELNAME();
                    String provinename=userInfo.getPROVINENAME();
                    String cityname=userInfo.getCITYNAME();
                    LogUtils.debug("HANDLER"+brandname+modelname+provinename+cityname);
                    // A null or blank province, or a null or blank brand, shows the placeholder
                    // text instead of the pair.
                    if(provinename==null||!StringUtil.isNotEmpty(provinename.trim())){
                        cityView.setText("请选择");
                    }else {
                        // Province and city are joined with three spaces, e.g. "A" and "B" show as
                        // "A   B"; car model follows the same pattern with brand and model.
                        cityView.setText(provinename + "   " + cityname);
                    }

                    if(brandname==null||!StringUtil.isNotEmpty(brandname.trim())){
                        carModelView.setText("请选择");
                    }else {
                        carModelView.setText(brandname + "   " + modelname);
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.info("["+getClass().getSimpleName()+"]onActivityResult:"+requestCode+","+resultCode+","+data);
        // Only RESULT_OK answers are applied; a cancelled picker or a null Intent leaves the
        // current text.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == requestCarModel) {
                if(data!=null&&carModelView!=null) {
                    // The car model picker returns its text under "CAR_MODEL" and the city picker
                    // under "ADDRESS_NAME".
                    String carModel = data.getStringExtra("CAR_MODEL");
                    carModelView.setText(carModel);
                    LogUtils.info("[" + getClass().getSimpleName() + "]onActivityResult:tv_chexing");
                }
            }
            if (requestCode == requestCity) {
                if(data!=null&&cityView!=null) {
                    String city = data.getStringExtra("ADDRESS_NAME");
                    cityView.setText(city);
                    LogUtils.info("[" + getClass().getSimpleName() + "]onActivityResult:tv_chengshi");
                }
            }
        }
    }

    /**
     * Background load of the SDK profile; deliverResult casts the result to ProfileSnapshot and
     * hands it to showProfile, which updates the views.
     */
    private class UserInfoLoadTask extends BaseAsyncTask {
        @Override
        protected void deliverResult(Object profileSnapshot) {
            showProfile((ProfileSnapshot) profileSnapshot);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadProfile((Void[]) params );
        }

        /**
         * Takes nickname from the SDK user id and signature from its display name, in the same way
         * onCreate fills those views.
         */
        protected ProfileSnapshot loadProfile(Void... params) {
            ProfileSnapshot snapshot = new ProfileSnapshot();
            snapshot.gender = accountManager.getGender();
            snapshot.birthday = accountManager.getBirthday();
            snapshot.nickname = accountManager.getUserId();
            snapshot.signature = accountManager.getDisplayName();
            LogUtils.debug("读取我的"+snapshot.birthday);
            return snapshot;
        }

        /**
         * Stores the snapshot in profile, then fills name, signature, gender and birthday views
         * and the cached fields that onClick sends.
         */
        protected void showProfile(ProfileSnapshot profileSnapshot) {
            profile = profileSnapshot;
            LogUtils.debug(("AsyncTask onPostExecute gender="+profile.gender));
            // A non-empty user id is shown and cached as nickname. A null or empty one falls back
            // to the masked 11-character login id, and with any other login id nickname keeps its
            // previous value.
            if(profile.nickname!=null){
                if(StringUtil.isNotEmpty(profile.nickname)){
                        nameView.setText(profile.nickname);
                        nicknameView.setText(profile.nickname);
                        nickname = profile.nickname;
                }
                else{
                    String loginId= LoginUtil.getLoginId();
                    if(loginId!=null&&!"".equals(loginId)) {
                        if(loginId.length()==11) {
                            String cutNumber = loginId.substring(0, 3) + "****" + loginId.substring(7, 11);
                            nicknameView.setText(cutNumber);
                            nameView.setText(cutNumber);
                            nickname = cutNumber;
                        }
                    }
                }
            }
            else{
                String loginId= LoginUtil.getLoginId();
                if(loginId!=null&&!"".equals(loginId)) {
                    if(loginId.length()==11) {
                        String cutNumber = loginId.substring(0, 3) + "****" + loginId.substring(7, 11);
                        nicknameView.setText(cutNumber);
                        nameView.setText(cutNumber);
                        nickname = cutNumber;
                    }
                }
            }


           // A null display name leaves signatureView and signature unchanged.
           if(profile.signature!=null){
               signatureView.setText(profile.signature);
               signature = profile.signature;
           }
            // Maps the SDK gender to the sexValue code and a label: Male to 0, Female to 1,
            // anything else to -1 with the placeholder.
            switch (profile.gender) {
                case Male:
                    sexValue=0;
                    sexView.setText("男");
                    break;
                case Female:
                    sexValue=1;
                    sexView.setText("女");
                    break;
                default:
                    sexValue=-1;
                    sexView.setText("请选择");
                    break;
            }
            // Stored as text, e.g. -1 becomes "-1".
            userInfo.setSex(String.valueOf(sexValue));
            // The value "1000-02-01" is displayed like a missing birthday, in the select colour,
            // yet it is still kept in birthday, so MyBirth receives it as "day".
            if("1000-02-01".equals(profileSnapshot.birthday)){
                birthdayView.setText("请选择");
                birthday = profileSnapshot.birthday;
                birthdayView.setTextColor(getResources().getColor(R.color.select));
            }
            else{
                if(profileSnapshot.birthday!=null){
                    birthday = profileSnapshot.birthday;
                    // Replaces the first two dashes, e.g. "1990-05-20" becomes "1990年05月20", and
                    // "日" is then appended.
                    String temp = profileSnapshot.birthday.replaceFirst("-", "年").replaceFirst("-", "月");
                    birthdayView.setText(temp + "日");
                    LogUtils.debug("多少"+birthday);
                    LogUtils.debug("多少"+profileSnapshot.birthday);
                }
                else{
                    // A null birthday shows the placeholder and leaves birthday null.
                    birthdayView.setText("请选择");
                    birthday = profileSnapshot.birthday;
                }
            }

            userInfo.setBirthday(birthday);
        }
    }

    /**
     * Plain holder for the four profile values that loadProfile reads, passed from the task to
     * showProfile.
     */
    private class ProfileSnapshot {
        private IM800UserProfile.Gender gender;
        private String birthday;
        private String nickname;
        private String signature;
    }
}

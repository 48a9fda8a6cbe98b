/*
 * Loads the signed-in user's profile and credit balance from the M800 SDK in a background task and
 * hands the result to a callback. getUserProfile starts a BaseAsyncTask. Its background step fills
 * a MyUserProfile from the account manager, the SDK username and the credit manager. Its
 * post-execute step passes that profile to the caller. getCurrencyCode turns the credit manager's
 * numeric currency into a code that java.util.Currency accepts.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.app.Activity;

import cn.com.jallatec.xiaoka.base.BaseAsyncTask;
import cn.com.jallatec.xiaoka.base.BaseCallback;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.IM800UserProfile;
import com.m800.sdk.credit.IM800CreditManager;
import com.m800.sdk.user.IM800AccountManager;

import java.util.Currency;

/**
 * 获取个人信息类
 */
public class MyInfoUtil {
    public static void getUserProfile(Activity activity, final BaseCallback<MyUserProfile> callback) {
        new BaseAsyncTask<Void, Void, MyUserProfile>(activity, true) {

            @Override
            protected MyUserProfile doInBackground(Void... params) {
                // If the SDK instance is null, this empty profile is still returned, with every
                // field null, so the callback never receives null from this path.
                MyUserProfile myUserProfile = new MyUserProfile();

                M800SDK m800SDK = M800SDK.getInstance();
                LogUtils.debug("m800SDK=" + m800SDK);
                if (m800SDK != null) {
                    myUserProfile = new MyUserProfile();

                    IM800AccountManager mAccountManager = m800SDK.getAccountManager();
                    LogUtils.debug("mAccountManager=" + mAccountManager);
                    // With no account manager, the profile and image fields stay null, but the
                    // phone number and credit are still filled in below.
                    if (mAccountManager != null) {
                        myUserProfile.coverImageURL = mAccountManager.getCoverImageUrl();//主页背景图
                        myUserProfile.profileImageURL = mAccountManager.getProfileImageUrl();//头像
                        myUserProfile.videoCallerIDURL = mAccountManager.getCallerVideoUrl();//视频源
                        myUserProfile.videoCallerIDThumbURL = mAccountManager.getCallerVideoThumbnailUrl();//视频缩略图
                        myUserProfile.name = mAccountManager.getName();
                        myUserProfile.status = mAccountManager.getStatus();
                        myUserProfile.email = mAccountManager.getEmailAddress();
                        myUserProfile.gender = mAccountManager.getGender();
                        myUserProfile.birthDay = mAccountManager.getBirthday();
                    }

                    myUserProfile.phoneNumber = m800SDK.getUsername();

                    IM800CreditManager mCreditManager = m800SDK.getCreditManager();
                    // Credit is the balance, a space, then the currency symbol. With currency 156
                    // this is the balance followed by the symbol that Currency gives for CNY in
                    // the default locale.
                    myUserProfile.credit = String.valueOf(mCreditManager.getBalance()) + " " + Currency.getInstance(getCurrencyCode(mCreditManager.getCurrencyCode())).getSymbol();
                }

                return myUserProfile;
            }

            @Override
            protected void onPostExecuteAfterCheck(MyUserProfile result) {
                LogUtils.debug("[im.utils.getUserProfile.onPostExecute]");
                // A null callback is allowed; the task still runs and its result is dropped.
                if (callback != null) {
                    callback.callback(result);
                }
            }
        }.execute();
    }

    /**
     * Plain holder written only in doInBackground; any field may be null when its source was
     * unavailable.
     */
    public static class MyUserProfile {

        //主页背景图
        public String coverImageURL;
        //头像
        public String profileImageURL;
        //视频源
        public String videoCallerIDURL;
        //视频缩略图
        public String videoCallerIDThumbURL;

        //用户名
        public String name;
        //状态
        public String status;
        //邮箱
        public String email;
        //性别
        public IM800UserProfile.Gender gender;
        //生日
        public String birthDay;
        //手机号
        public String phoneNumber;
        //卡内余额
        public String credit;
    }

    /**
     * Only 156 maps to CNY; every other value, including zero or negative numbers, falls back to
     * USD, so Currency.getInstance always receives a known code.
     */
    private static String getCurrencyCode(int currencyNum) {
        String rtn = "USD";
        if (currencyNum == 156) {
            rtn = "CNY";
        }
        return rtn;
    }
}

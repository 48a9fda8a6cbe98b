package cn.com.jallatec.xiaoka.communicate.utils;

import android.app.Activity;

import cn.com.jallatec.xiaoka.base.BaseAsyncTask;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.IM800UserProfile;
import com.m800.sdk.credit.IM800CreditManager;
import com.m800.sdk.user.a_2;

import java.util.Currency;

public class UserProfileFetcher {

    /**
     * Reads the signed-in account's profile in a background task and hands it to callback, which
     * may be null.
     */
    public static void fetchUserProfile(Activity activity, final ResultCallback<UserProfileInfo> callback) {
        new BaseAsyncTask<UserProfileInfo>(activity, true) {
            @Override
            protected UserProfileInfo doInBackground(Void... params) {
                // If the SDK instance is null, an empty profile with every field null is returned
                // instead of null.
                UserProfileInfo userProfileInfo = new UserProfileInfo();
                M800SDK m800SDK = M800SDK.getInstance();
                LogUtils.debug("m800SDK=" + m800SDK);
                if (m800SDK != null) {
                    userProfileInfo = new UserProfileInfo();
                    a_2 mAccountManager = m800SDK.getAccountManager();
                    LogUtils.debug("mAccountManager=" + mAccountManager);
                    // Without an account manager the account fields stay null, but the username
                    // and the credit are still read.
                    if (mAccountManager != null) {
                        userProfileInfo.userId = mAccountManager.g();
                        userProfileInfo.displayName = mAccountManager.f();
                        userProfileInfo.firstName = mAccountManager.h();
                        userProfileInfo.lastName = mAccountManager.i();
                        userProfileInfo.avatarUrl = mAccountManager.a();
                        userProfileInfo.nickname = mAccountManager.b();
                        userProfileInfo.phoneNumber = mAccountManager.e();
                        userProfileInfo.gender = mAccountManager.c();
                        userProfileInfo.birthday = mAccountManager.d();
                    }

                    userProfileInfo.username = m800SDK.getUsername();

                    IM800CreditManager creditManager = m800SDK.getCreditManager();
                    // Balance, a space, then the currency symbol for the default locale. For
                    // example, code 156 gives the balance followed by the CNY symbol.
                    userProfileInfo.creditBalance = String.valueOf(creditManager.a())
                            + " " + Currency.getInstance(currencyCode(creditManager.b())).getSymbol();
                }

                return userProfileInfo;
            }

            @Override
            protected void onTaskResult(UserProfileInfo userProfileInfo) {
                LogUtils.debug("[im.utils.getUserProfile.onPostExecute]");

                if (callback != null) {
                    callback.onResult(userProfileInfo);
                }
            }
        }.execute();
    }

    /**
     * 156 is the ISO 4217 numeric code for CNY. Every other code is shown as USD.
     */
    private static String currencyCode(int currencyCode) {
        switch (currencyCode) {
            case 156:
                return "CNY";
            default:
                return "USD";
        }
    }

    public static class UserProfileInfo {
        public String username, userId, displayName, firstName, lastName, phoneNumber, nickname, avatarUrl, creditBalance, birthday;
        public IM800UserProfile.Gender gender;
    }

}

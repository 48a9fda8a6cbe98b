/*
 * Collects account profile fields and the credit balance from the M800 SDK in doInBackground and
 * hands the result to the callback in deliverResult. If the SDK instance is null, an info object
 * with every field null is delivered.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.app.Activity;

import cn.com.jallatec.xiaoka.base.BaseAsyncTask;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.m800.sdk.M800SDK;
import com.m800.sdk.user.UserProfileService;
import com.m800.sdk.contact.IM800UserProfile;
import com.m800.sdk.credit.IM800CreditManager;

import java.util.Currency;

public class UserProfileFetcher {

    public static void fetchUserProfile(Activity activity, final ResultCallback<UserProfileInfo> callback) {
        new BaseAsyncTask<Void, Void, UserProfileInfo>(activity, true) {
            @Override
            protected UserProfileInfo doInBackground(Void... params) {
                UserProfileInfo userProfileInfo = new UserProfileInfo();
                M800SDK m800SDK = M800SDK.getInstance();
                LogUtils.debug("m800SDK=" + m800SDK);
                if (m800SDK != null) {
                    userProfileInfo = new UserProfileInfo();
                    UserProfileService mAccountManager = m800SDK.getAccountManager();
                    LogUtils.debug("mAccountManager=" + mAccountManager);
                    // Without an account manager the account fields stay null, but the username
                    // and the credit are still read. The account getters are read by what their
                    // bodies return: getUserId the profile name, getPhoneNumber the user's PIN
                    // (the id the QR card carries), getProfileImageUrl the avatar. No getter gives
                    // a first or last name, so those stay null.
                    if (mAccountManager != null) {
                        // The mapping follows the code, not the names: userId gets getPhoneNumber,
                        // displayName and nickname both get getUserId, and phoneNumber gets the
                        // SDK username, the same value stored in username below.
                        userProfileInfo.userId = mAccountManager.getPhoneNumber();
                        userProfileInfo.displayName = mAccountManager.getUserId();
                        userProfileInfo.avatarUrl = mAccountManager.getProfileImageUrl();
                        userProfileInfo.nickname = mAccountManager.getUserId();
                        userProfileInfo.phoneNumber = m800SDK.getUsername();
                        userProfileInfo.gender = mAccountManager.getGender();
                        userProfileInfo.birthday = mAccountManager.getBirthday();
                    }

                    // Set outside the account-manager check, so it is filled whenever the SDK
                    // instance exists.
                    userProfileInfo.username = m800SDK.getUsername();

                    IM800CreditManager creditManager = m800SDK.getCreditManager();
                    // The balance's string form is followed by a space and the currency symbol for
                    // the default locale; balance 12.5 with code 156 becomes 12.5 plus the CNY
                    // symbol.
                    userProfileInfo.creditBalance = String.valueOf(creditManager.getBalance())
                            + " " + Currency.getInstance(currencyCode(creditManager.getCurrencyCode())).getSymbol();
                }

                return userProfileInfo;
            }

            @Override
            protected void deliverResult(UserProfileInfo userProfileInfo) {
                LogUtils.debug("[im.utils.getUserProfile.onPostExecute]");

                // A null callback just drops the result.
                if (callback != null) {
                    callback.onResult(userProfileInfo);
                }
            }
        }.execute();
    }

    /**
     * Maps the SDK's numeric currency code to an ISO code for Currency.getInstance: 156 becomes
     * CNY, every other value USD.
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

/*
 * Looks up an M800 user profile by JID through the SDK's find-user manager. The one-argument form
 * reads only the local store. The callback form tries the local store first and, when that gives
 * null and the JID is not blank, asks the server and reports the profile it returns, or null on a
 * server error. loadProfile runs the same lookup for a ResultCallback. A local hit invokes the
 * callback before the method returns, while a server lookup reports later through the SDK
 * callback.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import cn.com.jallatec.xiaoka.base.BaseCallback;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import com.m800.sdk.M800SDK;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.contact.IM800FindUserManager;
import com.m800.sdk.contact.IM800UserProfile;

public class FindInfoUtils {
    /**
     * Queries the local store only and never contacts the server.
     */
    public static IM800UserProfile getIM800UserProgile(String jid){

        IM800UserProfile im800UserProfile = M800SDK.getInstance().getFindUserManager().findM800UserByJIDFromLocal(jid);

        return im800UserProfile;
    }

    public static void getIM800UserProgile(final String jid, final BaseCallback<IM800UserProfile> baseCallback){
        LogUtils.debug("getIM800UserProgile jid=" + jid + ", baseCallback=" + baseCallback);
        try {

            final IM800UserProfile im800UserProfile = M800SDK.getInstance().getFindUserManager().findM800UserByJIDFromLocal(jid);
            if (im800UserProfile == null) {
                LogUtils.debug("getIM800UserProgile net jid=" + jid);
                if (StringUtil.isNotBlank(jid)) {
                    // The callback's profile parameter shadows the outer local variable, which is
                    // null here, so the profile passed on is the one the server returned.
                    M800SDK.getInstance().getFindUserManager().findM800UserByJIDFromServer(jid, new IM800FindUserManager.FindM800UserByJIDCallback() {
                        @Override
                        public void complete(String foundJid, IM800UserProfile im800UserProfile, boolean hasPhoto) {
                            LogUtils.info("从服务器找到" + jid);
                            if (baseCallback != null){
                                baseCallback.callback(im800UserProfile);
                            }
                        }

                        @Override
                        public void error(String searchedJid, M800PacketError m800PacketError, String errorMessage) {
                            if (baseCallback != null){
                                // A server error reports null, the same result a blank JID gives.
                                baseCallback.callback(null);
                            }
                        }
                    });
                } else {
                    baseCallback.callback(null);
                }
            } else {
                LogUtils.info("从本地找到" + jid);
                baseCallback.callback(im800UserProfile);
            }
        } catch (Exception e){
            LogUtils.logException(e);
        }
    }

    /**
     * The same local-then-server lookup for callers that take a ResultCallback.
     */
    public static void loadProfile(String jid, final ResultCallback<IM800UserProfile> callback) {
        // The result, null included, is handed unchanged to onResult.
        getIM800UserProgile(jid, new BaseCallback<IM800UserProfile>() {
            @Override
            public void callback(IM800UserProfile result) {
                callback.onResult(result);
            }
        });
    }
}

// Stand-in for the social sharing service's Platform (not served from Maven Central). share() hands
// the title and text to the device's share sheet (ACTION_SEND) and reports the outcome to the
// listener.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class Platform {

    public static final int SHARE_TEXT = 1;
    public static final int ACTION_SHARE = 9;

    private final Context context;
    private final String name;
    private PlatformActionListener listener;

    Platform(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, params.title);
        send.putExtra(Intent.EXTRA_TEXT, params.text);
        Intent chooser = Intent.createChooser(send, name);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (RuntimeException e) {
            if (listener != null) {
                listener.onError(this, ACTION_SHARE, e);
            }
            return;
        }
        // Reports completion as soon as the chooser opens, whatever the user does next, and
        // onCancel is never called; ShareSDK reports the platform's own result.
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    public static class ShareParams {
        int shareType;
        String title;
        String text;

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}

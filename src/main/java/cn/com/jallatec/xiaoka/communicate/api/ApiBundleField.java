/*
 * Holds the intent extra keys and the enums for an API tag and an item selection mode. putApiTag
 * stores a tag as its enum name under TAG_KEY.
 */
package cn.com.jallatec.xiaoka.communicate.api;

import android.content.Intent;
import android.text.TextUtils;

public class ApiBundleField {
    public static String TAG_KEY = "Api.Tag";
    public static String ITEM_KEY = "Api.Item";

    public static String SELECTABLE_KEY = "Item.Selectable";
    public static String SELECTABLE_TYPE_KEY = "Item.Selectable_TYPE";

    /**
     * Adds the extra only when the intent is non-null, the key is non-empty and the value is
     * non-null, and returns the same intent so calls can be chained.
     */
    private static Intent putStringExtra(Intent intent, String key, String value) {
        if (intent != null && !TextUtils.isEmpty(key) && value != null) {
            intent.putExtra(key, value);
        }
        return intent;
    }

    public enum ApiTag {
        FindUserApi
    }
    public enum SelectableType {
        None,
        Single,
        Multi
    }

    public static Intent putApiTag(Intent intent, ApiTag apiTag) {
        return apiTag != null ? putStringExtra(intent, TAG_KEY, apiTag.name()) : intent;
    }
}

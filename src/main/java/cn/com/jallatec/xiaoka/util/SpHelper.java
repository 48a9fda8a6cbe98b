/*
 * SharedPreferences helpers in the same style as PrefsObjectHelper, plus a short recent-items
 * history. The history keeps up to five strings in a named file under the keys content0 to
 * content4, newest at content0. addHistory reads the current list through getHistory, wipes the
 * whole file with clearPrefs and then writes the updated list back, so any other key kept in that
 * file is erased.
 */
package cn.com.jallatec.xiaoka.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;

public class SpHelper {
    public static void putString(Context mContext,String spfName, String key, String value) {
        SharedPreferences preferences = mContext.getSharedPreferences(spfName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString2(Context mContext,String spfName, String key) {
        SharedPreferences preferences = mContext.getSharedPreferences(spfName, Context.MODE_PRIVATE);
        return preferences.getString(key, null);// 第二个参数为默认值，当spf中找不到对应的参数时，返回的默认值
    }

    public static void putBoolean(Context mContext,String spfName, String key, Boolean value) {
        SharedPreferences preferences = mContext.getSharedPreferences(spfName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getBoolean2(Context mContext,String spfName, String key,boolean value) {
        SharedPreferences preferences = mContext.getSharedPreferences(spfName, Context.MODE_PRIVATE);
        return preferences.getBoolean(key,value);
    }
    public static void putInt(Context mContext,String spfName, String key, int value) {
        SharedPreferences preferences = mContext.getSharedPreferences(spfName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getInt2(Context mContext,String spfName, String key,int value) {
        SharedPreferences preferences = mContext.getSharedPreferences(spfName, Context.MODE_PRIVATE);
        return preferences.getInt(key,value);
    }

    public static void addHistory(Context context, String name, String news) {
        SharedPreferences mSharePreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // The list has to be read before clearPrefs runs. Swapping the two steps would read an
        // empty file and lose the existing history.
        ArrayList<String> list = getHistory(context, name);
        clearPrefs(context, name);

        // Removes every earlier copy of the new entry, so it appears once and moves to the front.
        // Example: stored [a, b, c] plus b becomes [b, a, c].
        for (Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
            String string = iterator.next();
            if (string.equals(news)) {
                iterator.remove();
            }
        }
        // A null entry is stored as the text "null" because of the string concatenation in the
        // write loop.
        list.add(0, news);

        // Caps the written entries at five. When the list grows to six, the oldest entry is not
        // written back and so is dropped.
        int size = 0;
        if (list.size() >= 5){
            size =5;
        }else{
            size = list.size();
        }
        SharedPreferences.Editor edit = mSharePreferences.edit();
        // Each key is committed on its own. Because the file was cleared first, the descending
        // order does not change the final content.
        for (int i = size - 1; i >= 0; i--) {
            edit.putString("content" + i, "" + list.get(i));
            edit.commit();
        }
        LogUtils.debug("####写入历史###");
    }

    public static ArrayList<String> getHistory(Context context, String name) {
        ArrayList<String> historyList = new ArrayList<String>();
        SharedPreferences mSharePreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Reads from content0 upward and stops at the first missing key, so at most five entries
        // come back and an empty file gives an empty list.
        for (int i = 0; i < 5; i++) {
            String history = mSharePreferences.getString("content" + i, null);
            if (history != null) {
                historyList.add(history);
            } else {
                break;
            }
        }
        return historyList;
    }

    public static void clearPrefs(Context context, String name) {
        SharedPreferences mSharePreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mSharePreferences.edit();
        // Removes every key in the named file, not only the history keys.
        edit.clear();
        edit.commit();
    }
}

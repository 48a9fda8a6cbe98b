/*
 * Thin wrappers over private SharedPreferences files, keyed by file name and key. Typed putters
 * and getters sit beside putValue and getValue, which choose the SharedPreferences method from the
 * runtime class of the value or default passed in. Every write calls commit, so the value is
 * stored synchronously before the method returns, and nothing is cached between calls.
 */
package cn.com.jallatec.xiaoka.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsObjectHelper {
    public static void putString(Context mContext,String spfName, String key, String value) {
        SharedPreferences preferences = mContext.getSharedPreferences(spfName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString(Context mContext,String spfName, String key) {
        SharedPreferences preferences = mContext.getSharedPreferences(spfName, Context.MODE_PRIVATE);
        return preferences.getString(key, null);// 第二个参数为默认值，当spf中找不到对应的参数时，返回的默认值
    }


    public static void putInt(Context mContext,String spfName, String key, int value) {
        SharedPreferences preferences = mContext.getSharedPreferences(spfName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getChooseMonthInt(Context mContext, String key, int value) {
        // Always reads the "choosemonth" file whoever calls it. The value argument is the default
        // returned when the key is absent.
        SharedPreferences preferences = mContext.getSharedPreferences("choosemonth", Context.MODE_PRIVATE);
        return preferences.getInt(key,value);
    }


    /**
     * 存各个类型的值
     */
    public static void putValue(Context mContext, String spfName, String key, Object value) {

        // The simple class name picks the branch. A null value throws NullPointerException here,
        // and any type other than the five boxed types writes nothing, although commit still runs.
        String type = value.getClass().getSimpleName();

        SharedPreferences preferences = mContext.getSharedPreferences(spfName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if ("String".equals(type)) {
            editor.putString(key, (String) value);
        } else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) value);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) value);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) value);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) value);
        }
        editor.commit();
    }

    /**
     * 取各个类型的值
     */
    public static Object getValue(Context mContext, String spfName, String key, Object defaultobject) {
        // The default's class decides which getter runs, so it must match what was stored: reading
        // a key saved as a String with an Integer default makes SharedPreferences throw
        // ClassCastException. A null default throws NullPointerException, and an unsupported type
        // returns null.
        String type = defaultobject.getClass().getSimpleName();
        SharedPreferences sp = mContext.getSharedPreferences(spfName, Context.MODE_PRIVATE);

        if ("String".equals(type)) {
            return sp.getString(key, (String) defaultobject);
        } else if ("Integer".equals(type)) {
            return sp.getInt(key, (Integer) defaultobject);
        } else if ("Boolean".equals(type)) {
            return sp.getBoolean(key, (Boolean) defaultobject);
        } else if ("Float".equals(type)) {
            return sp.getFloat(key, (Float) defaultobject);
        } else if ("Long".equals(type)) {
            return sp.getLong(key, (Long) defaultobject);
        }
        return null;
    }
}

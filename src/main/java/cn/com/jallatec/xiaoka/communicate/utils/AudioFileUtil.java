package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;

import cn.com.jallatec.xiaoka.util.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads files the chat and voice code hand on whole: recorded audio as bytes, and the emoji table
 * shipped in the assets.
 */
public class AudioFileUtil {

    /**
     * Asset holding one emoji per line as "file.ext,code", e.g. "emoji_1.png,[微笑]".
     */
    public static final String EMOJI_CONFIG = "emoji";

    /**
     * The whole file at path, or null when it cannot be read.
     */
    public static byte[] toBytes(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (Exception e) {
            LogUtils.logException(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    LogUtils.logException(e);
                }
            }
        }
    }

    /**
     * The non-empty lines of the emoji table, or null when the asset cannot be read.
     */
    public static List<String> readEmojiConfig(Context context) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(EMOJI_CONFIG), "UTF-8"));
            List<String> lines = new ArrayList<String>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    lines.add(line.trim());
                }
            }
            return lines;
        } catch (Exception e) {
            LogUtils.logException(e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    LogUtils.logException(e);
                }
            }
        }
    }
}

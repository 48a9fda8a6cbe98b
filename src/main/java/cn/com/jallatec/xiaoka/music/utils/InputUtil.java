/*
 * Deserializes one Java-serialized object from a file and returns it cast to the caller's type
 * parameter, or null when reading fails. The three public readers differ only in where they open
 * the file: the app's private file store through Context.openFileInput, or a path under /data/data
 * once external storage reports mounted. All of them pass the stream to the shared readObject
 * helper, which closes it. Checked exceptions are caught and logged or printed, so callers get
 * null instead of an exception. getNumber is a separate lookup from a digit or Chinese numeral to
 * an int.
 */
package cn.com.jallatec.xiaoka.music.utils;

import android.content.Context;
import android.os.Environment;

import cn.com.jallatec.xiaoka.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.List;

/**
 * T is erased at runtime, so the casts to T below are unchecked and a wrong stored type only fails
 * where the caller uses the result.
 */
public class InputUtil<T> {
    // 把读取到的对象放入Object 中 再强制转换为T类型 将其返回出去
    public T readObjectFromLocal(Context context, String fielName) {

        // Stays null when any caught exception fires, so a null return covers a missing file, a
        // corrupt stream and an unknown class alike.
        Object object = null;
        try {
            // 打开文件输入流,这里获取的context需要传递过来
            FileInputStream fis = context.openFileInput(fielName);
            object = readObject(fis);

        } catch (StreamCorruptedException e) {
            LogUtils.logException(e);

        } catch (OptionalDataException e) {
            LogUtils.logException(e);

        } catch (FileNotFoundException e) {
            LogUtils.logException(e);

        } catch (IOException e) {
            LogUtils.logException(e);
        } catch (ClassNotFoundException e) {
            LogUtils.logException(e);
        }
        // Unchecked cast: a mismatched object surfaces as ClassCastException at the caller's
        // assignment, not here.
        return (T) object;

    }


    public T readObjectFromSdCard(String fileName) {

        Object object = null;
        // 检查SDCard是否挂载可用

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            // 路径下进行读取
            File sdCardDir = Environment.getExternalStorageDirectory();
            // The mounted check gates the read, but the file opened is this name joined to
            // /data/data, e.g. "songs" becomes /data/data/songs.
            File file = new File("/data/data", fileName);
            try {
                // 构建文件输入流 对象输入流
                FileInputStream fis = new FileInputStream(file);
                object = readObject(fis);

            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (OptionalDataException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        }
        // Null both when storage is not mounted and when the read fails.
        return (T) object;
    }

    public List<T> readListFromSdCard(String fileName) {

        List<T> object = null;
        // 检查SDCard是否挂载可用

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            // 路径下进行读取
            File sdCardDir = Environment.getExternalStorageDirectory();
            File file = new File("/data/data", fileName);
            try {
                // 构建文件输入流 对象输入流
                LogUtils.debug("file---" + file.getPath());

                FileInputStream fis = new FileInputStream(file);
                // At runtime this cast checks only that the object is a List; element types are
                // never checked, and a non-List throws ClassCastException, which is not among the
                // caught types.
                object = (List<T>) readObject(fis);

            } catch (StreamCorruptedException e) {
                LogUtils.logException(e);
            } catch (OptionalDataException e) {
                LogUtils.logException(e);
            } catch (FileNotFoundException e) {
                LogUtils.logException(e);
            } catch (IOException e) {
                LogUtils.logException(e);
            } catch (ClassNotFoundException e) {
                LogUtils.logException(e);
            }

        }
        return object;
    }
    /**
     * Reads one serialized object from fis, and closes fis even when the read fails.
     */
    private static Object readObject(FileInputStream fis) throws IOException, ClassNotFoundException {
        // The finally also covers a throw from the ObjectInputStream constructor, e.g. a bad
        // stream header, before ois exists; closing fis again after ois.close() has no further
        // effect.
        try {
            // 构建对象输入流对象,将文件输入流对象传入
            ObjectInputStream ois = new ObjectInputStream(fis);
            // 调用对象输入流对象中的readObject()方法,读取对象
            Object object = ois.readObject();
            // 关闭文件输入流对象,对象输入流对象
            ois.close();
            return object;
        } finally {
            fis.close();
        }
    }

    /**
     * Matches exact strings only, "1" to "10" or the numerals 一 to 十; anything else, such as "11"
     * or " 3", returns -1, and a null argument throws NullPointerException.
     */
    public static int getNumber(String number) {
        int step = -1;
        if (number.equals("1") || number.equals("一")) {
            step = 1;
        } else if (number.equals("2") || number.equals("二")) {
            step = 2;
        } else if (number.equals("3") || number.equals("三")) {
            step = 3;
        } else if (number.equals("4") || number.equals("四")) {
            step = 4;
        } else if (number.equals("5") || number.equals("五")) {
            step = 5;
        } else if (number.equals("6") || number.equals("六")) {
            step = 6;
        } else if (number.equals("7") || number.equals("七")) {
            step = 7;
        } else if (number.equals("8") || number.equals("八")) {
            step = 8;
        } else if (number.equals("9") || number.equals("九")) {
            step = 9;
        } else if (number.equals("10") || number.equals("十")) {
            step = 10;
        }

        return step;
    }
}

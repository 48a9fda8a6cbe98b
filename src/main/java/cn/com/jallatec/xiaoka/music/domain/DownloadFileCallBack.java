/*
 * Callback that reports a file download's progress, its finished file, or its exception.
 */
package cn.com.jallatec.xiaoka.music.domain;

import java.io.File;

public interface DownloadFileCallBack {
    public void success(File file);

    public void progress(long max, long total, long rate);

    public void failure(Exception e);
}

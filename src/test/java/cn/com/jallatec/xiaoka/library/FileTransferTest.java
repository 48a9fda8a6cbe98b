/*
 * Uploads a picture through ServerRequests.uploadFile, decrypts the signed answer to find its
 * fileurl, and downloads that URL with FileTransfer into the cache folder, then compares the bytes
 * and the final progress. One Outcome type serves both listeners and polls the main looper until a
 * callback arrives, because callbacks posted to the main thread only run when the test idles its
 * looper. The servers run for the whole class through Backend, and each server test signs a user
 * in first. The last test checks UploadProgressBody alone, with no server.
 */
package cn.com.jallatec.xiaoka.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import okio.Buffer;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.library.okhttp.FileTransfer;
import cn.com.jallatec.xiaoka.library.okhttp.UploadProgressBody;
import cn.com.jallatec.xiaoka.map.Backend;
import cn.com.jallatec.xiaoka.sign.JallatecSign;
import cn.com.jallatec.xiaoka.util.ServerRequests;

/**
 * File upload and download through library.okhttp.FileTransfer, against the upload host's
 * replacement (stubs/servers): a picture goes up as the avatar screen sends it and comes back
 * whole, with the progress reaching 100 %.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FileTransferTest {

    @BeforeClass
    public static void startServers() throws Exception {
        Backend.start();
    }

    @AfterClass
    public static void stopServers() {
        Backend.stop();
    }

    /**
     * Any success or failure callback sets done. lastProgress starts at -1, so a test can tell
     * that no progress call came at all from one that reported 0.
     */
    private static class Outcome implements FileTransfer.UploadListener, FileTransfer.DownloadListener {
        String answer;
        File file;
        Exception failure;
        long lastProgress = -1;
        boolean done;

        @Override
        public void onProgress(long currentProgress, long currentBytes, long contentLength) {
            lastProgress = currentProgress;
        }

        @Override
        public void onSuccess(String response) {
            answer = response;
            done = true;
        }

        @Override
        public void onSuccess(File files) {
            file = files;
            done = true;
        }

        @Override
        public void onFailure(Exception exception) {
            failure = exception;
            done = true;
        }

        /**
         * Sleeps 20 ms and idles the main looper on each step until done, giving up after 1000
         * steps without failing; the last idle runs whatever was posted after the loop ended.
         */
        void await() throws InterruptedException {
            for (int waited = 0; !done && waited < 20000; waited += 20) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aPictureGoesUpAndComesBackWhole() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Backend.signIn(context, "13700000001");
        // 64 * 1024 = 65536 bytes, each set to i cut to a byte, so the values 0..255 repeat 256
        // times and any dropped, added or reordered byte fails the array comparison.
        byte[] picture = new byte[64 * 1024];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) i;
        }
        File local = new File(context.getCacheDir(), "head.png");
        Files.write(local.toPath(), picture);

        Outcome upload = new Outcome();
        ServerRequests.uploadFile(local, upload);
        upload.await();
        // Written as an equality with null so a failed upload reports its exception in the
        // message.
        assertEquals(null, upload.failure);
        assertEquals(100, upload.lastProgress);
        // The answer is signed and encrypted; only after decryptResponse can the status "0" and
        // the first data entry's fileurl be read.
        Map<String, Object> answer = JallatecSign.decryptResponse(upload.answer);
        assertEquals("0", answer.get("status"));
        String url = ((JSONArray) answer.get("data")).getJSONObject(0).getString("fileurl");

        Outcome download = new Outcome();
        // Saved under a different name than head.png, so the comparison reads the downloaded copy
        // and not the uploaded original.
        FileTransfer.getInstance().downloadFile(url, context.getCacheDir(), "back.png", download);
        download.await();
        assertNotNull(download.file);
        assertEquals(100, download.lastProgress);
        assertArrayEquals(picture, Files.readAllBytes(download.file.toPath()));
    }

    @Test
    public void aMissingFileFailsAndAnEmptyOneComesBackEmpty() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Backend.signIn(context, "13700000001");
        Outcome missing = new Outcome();
        // The servers hold no such file id, so the listener must get onFailure and never a file.
        FileTransfer.getInstance().downloadFile("http://upload.example/files/999999/none.apk", context.getCacheDir(), "none.apk", missing);
        missing.await();
        assertNull(missing.file);
        assertNotNull(missing.failure);

        File local = new File(context.getCacheDir(), "empty.png");
        // A zero-length upload must still give a URL whose download yields an existing file of
        // length 0.
        Files.write(local.toPath(), new byte[0]);
        Outcome upload = new Outcome();
        ServerRequests.uploadFile(local, upload);
        upload.await();
        String url = ((JSONArray) JallatecSign.decryptResponse(upload.answer).get("data")).getJSONObject(0).getString("fileurl");
        Outcome download = new Outcome();
        FileTransfer.getInstance().downloadFile(url, context.getCacheDir(), "empty-back.png", download);
        download.await();
        assertNotNull(download.file);
        assertEquals(0, download.file.length());
    }

    @Test
    public void aBodyWrittenAgainGoesToTheNewSinkAndCountsFromZero() throws Exception {
        // last[0] and last[1] keep currentBytes and contentLength from the most recent progress
        // callback.
        final long[] last = new long[2];
        UploadProgressBody body = new UploadProgressBody(RequestBody.create(MediaType.parse("text/plain"), "hello"),
                (currentBytes, contentLength, done) -> { last[0] = currentBytes; last[1] = contentLength; });
        Buffer first = new Buffer();
        body.writeTo(first);
        Buffer second = new Buffer();
        // The same body written a second time: both sinks get the full text, and the count ends at
        // 5 of 5 ("hello" is 5 bytes) rather than 10, so counting starts again at zero on each
        // writeTo.
        body.writeTo(second);
        assertEquals("hello", first.readUtf8());
        assertEquals("hello", second.readUtf8());
        assertEquals(5, last[0]);
        assertEquals(5, last[1]);
    }
}

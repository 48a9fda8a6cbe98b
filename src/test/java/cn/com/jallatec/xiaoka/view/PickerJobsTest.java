/*
 * Drives four picker screens under Robolectric and checks what each hands back to its caller. The
 * city and car-model screens get their lists from the Backend started once for the class, and each
 * test signs in a different number. The video and album screens read from the Media provider,
 * which media() registers under the media store authority after writing two real files into the
 * cache dir. Screens that load in the background are polled with await, which keeps draining the
 * main looper so results posted back to it get delivered.
 */
package cn.com.jallatec.xiaoka.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.map.Backend;
import cn.com.jallatec.xiaoka.apppickimage.ui.PhotoAlbumActivity;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.UserRequest;

/**
 * The pickers: city and car model (lists from the static host, the choice saved to the backend, both
 * replaced by stubs/servers), local video and photo album (the device's media, given here by
 * a small media provider).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PickerJobsTest {

    /**
     * Starts the backend once for the whole class; both list pickers read from it, while the media
     * tests do not use it.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        Backend.start();
    }

    /**
     * Stops the backend after the last test so it does not outlive the class.
     */
    @AfterClass
    public static void stopServers() {
        Backend.stop();
    }

    /** The device's media store with one video and one picture, both real files. */
    public static class Media extends ContentProvider {
        /**
         * Set by media() before the provider is registered; query reads them, so media() must run
         * before any media query.
         */
        static File video;
        static File picture;

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; there is no state to prepare.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Matches by substring rather than by one exact URI, so any volume's video table URI
            // containing this segment gets the video row.
            if (uri.toString().contains("/video/media")) {
                MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.TITLE,
                        MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.DURATION,
                        MediaStore.Video.VideoColumns.MIME_TYPE});
                // One row: id 1, a title, the real file's path and byte length (4 after media()
                // writes it), a duration of 3000 and the video MIME type; this single row is why
                // the picker test waits for a count of 1.
                c.addRow(new Object[]{1, "trip", video.getPath(), video.length(), 3000, "video/mp4"});
                return c;
            }
            if (uri.toString().contains("/images/media")) {
                // Only the DATA column is supplied, holding the picture's path; a reader asking
                // this cursor for any other column will not find it.
                MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                c.addRow(new Object[]{picture.getPath()});
                return c;
            }
            // Any other URI gets an empty cursor with the requested columns, or a single _data
            // column when projection is null, since MatrixCursor needs a column array.
            return new MatrixCursor(projection != null ? projection : new String[]{"_data"});
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The write methods change nothing and report no rows affected; the tests only read media.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Sleeps 50 ms and idles the main looper per round, so callbacks posted by background work
     * run, for at most 15000 ms (300 rounds); the final assert fails the test if the condition is
     * still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int waited = 0; !done.getAsBoolean() && waited < 15000; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Both media tests call this first; it must run before the activity is built so the provider
     * and files exist when the screen queries.
     */
    private static void media() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Media.video = new File(dir, "trip.mp4");
        Media.picture = new File(new File(dir, "DCIM"), "a.jpg");
        // Files.write does not create parent directories, so the DCIM folder is made first.
        Media.picture.getParentFile().mkdirs();
        // A few bytes are written so each file exists with a nonzero length.
        Files.write(Media.video.toPath(), new byte[]{0, 0, 0, 24});
        Files.write(Media.picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8});
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void cityPickerSavesTheCityAndReturnsIt() throws Exception {
        // Uses a number other than the car-model test's, so the two saved choices belong to
        // different users.
        Backend.signIn(RuntimeEnvironment.getApplication(), "13600000001");
        final MyCityActivityu city = Robolectric.buildActivity(MyCityActivityu.class).setup().get();
        final ListView provinces = (ListView) city.findViewById(R.id.rv_carModel1);
        // Waits until the province list, filled in the background, shows the 4 entries the backend
        // returns.
        await(() -> provinces.getAdapter() != null && provinces.getAdapter().getCount() == 4);
        // Clicking the fourth province fills the city list without waiting, which is why its count
        // is asserted at once.
        shadowOf(provinces).performItemClick(3);
        final ListView cities = (ListView) city.findViewById(R.id.right_listview1);
        assertEquals(2, cities.getAdapter().getCount());
        shadowOf(cities).performItemClick(0);
        // Choosing a city saves it before the screen finishes, so the test waits for finishing
        // instead of checking immediately.
        await(city::isFinishing);
        ShadowActivity shadow = shadowOf(city);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The returned address is the province and city names joined by two spaces.
        assertEquals("浙江  杭州", shadow.getResultIntent().getStringExtra("ADDRESS_NAME"));
    }

    @Test
    public void carModelPickerSavesTheModelAndReturnsIt() throws Exception {
        Backend.signIn(RuntimeEnvironment.getApplication(), "13600000002");
        final MyChooseCarModelActivity car = Robolectric.buildActivity(MyChooseCarModelActivity.class).setup().get();
        final ListView brands = (ListView) car.findViewById(R.id.rv_carModel);
        // Waits for the 3 brands the backend returns.
        await(() -> brands.getAdapter() != null && brands.getAdapter().getCount() == 3);
        // the list comes as A, C, B and is shown as A, B, C: the second row is B
        shadowOf(brands).performItemClick(1);
        ListView models = (ListView) car.findViewById(R.id.right_listview);
        assertEquals(2, models.getAdapter().getCount());
        // Picks the second model of brand B.
        shadowOf(models).performItemClick(1);
        await(car::isFinishing);
        // The returned text is the brand name, three spaces, then the model name.
        assertEquals("示例品牌B   B2 旅行车", shadowOf(car).getResultIntent().getStringExtra("CAR_MODEL"));
        // The choice is also kept locally as model id 2 in the my_info preferences and as brand id
        // "2" in the signed-in user's info.
        assertEquals(2, SpHelper.getInt2(car, "my_info", "caroneid", 0));
        assertEquals("2", UserRequest.getUserInfo().getBRANDID());
    }

    @Test
    public void videoPickerReturnsTheChosenFile() throws Exception {
        media();
        final SelectNativeVideoActivity videos = Robolectric.buildActivity(SelectNativeVideoActivity.class).setup().get();
        final ListView list = (ListView) videos.findViewById(R.id.listview);
        // Waits for the background media query to produce the one video row.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The click finishes the screen at once, so no waiting is needed before the asserts.
        shadowOf(list).performItemClick(0);
        assertTrue(videos.isFinishing());
        assertEquals(Media.video.getPath(), shadowOf(videos).getResultIntent().getStringExtra("filePath"));
    }

    @Test
    public void photoAlbumReturnsTheTickedPicture() throws Exception {
        media();
        // Opens the album with a max count extra of 1.
        PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumActivity.class)
                        .putExtra(PhotoAlbumActivity.EXTRA_MAX_COUNT, 1)).setup().get();
        GridView wall = (GridView) album.findViewById(R.id.gv_photo_wall);
        // Unlike the list pickers, the wall is already filled when setup returns.
        assertEquals(1, wall.getAdapter().getCount());
        // The item view is taken straight from the adapter and its photo clicked, which ticks the
        // picture before done is pressed.
        wall.getAdapter().getView(0, null, wall).findViewById(R.id.photo_wall_item_photo).performClick();
        album.findViewById(R.id.tv_photo_album_done).performClick();
        assertTrue(album.isFinishing());
        // The ticked paths come back as a string list under PATHS, here holding the one picture.
        ArrayList<String> paths = shadowOf(album).getResultIntent().getStringArrayListExtra("PATHS");
        assertEquals(Media.picture.getPath(), paths.get(0));
    }
}

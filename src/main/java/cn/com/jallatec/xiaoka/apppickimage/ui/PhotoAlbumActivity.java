/*
 * Lets the user tick pictures on a grid and returns their paths. onCreate reads the limit, then
 * loadPictures fills allPaths and groups the pictures into folders, and all of them are shown
 * first. Choosing a folder filters allPaths by parent directory and rebuilds the grid adapter
 * through showPaths. The done button maps the adapter's checked positions back to paths through
 * shownPaths, so shownPaths and wallAdapter must always change together.
 */
package cn.com.jallatec.xiaoka.apppickimage.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.apppickimage.adapter.AlbumListAdapter;
import cn.com.jallatec.xiaoka.apppickimage.adapter.PhotoWallAdapter;
import cn.com.jallatec.xiaoka.apppickimage.bean.ImageFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Picks pictures from the device: a wall of the newest pictures (or of one folder, chosen from
 * the folder list), on which the user ticks up to the allowed number. "完成" returns their paths
 * as the string list "PATHS".
 */
public class PhotoAlbumActivity extends Activity {

    /** How many pictures may be ticked (default 9). */
    public static final String EXTRA_MAX_COUNT = "max_count";
    /** MODE_SINGLE allows one picture, whatever EXTRA_MAX_COUNT says. */
    public static final String EXTRA_MODE = "mode";
    public static final int MODE_SINGLE = 1;
    public static final String RESULT_PATHS = "PATHS";

    private static final int DEFAULT_MAX_COUNT = 9;

    private GridView photoWall;
    private ListView albumList;
    private TextView albumTitle;
    private PhotoWallAdapter wallAdapter;
    private ArrayList<String> shownPaths = new ArrayList<String>();
    private final ArrayList<String> allPaths = new ArrayList<String>();
    private final ArrayList<ImageFolder> folders = new ArrayList<ImageFolder>();
    private int maxCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_album);
        // MODE_SINGLE forces a limit of 1. Otherwise the extra, default 9, is raised to at least
        // 1. For example, max_count 5 with no mode gives 5, mode 1 with max_count 5 gives 1, and
        // max_count 0 gives 1.
        maxCount = getIntent().getIntExtra(EXTRA_MODE, 0) == MODE_SINGLE ? 1
                : Math.max(1, getIntent().getIntExtra(EXTRA_MAX_COUNT, DEFAULT_MAX_COUNT));
        photoWall = (GridView) findViewById(R.id.gv_photo_wall);
        albumList = (ListView) findViewById(R.id.lv_photo_album);
        albumTitle = (TextView) findViewById(R.id.tv_photo_album_title);

        // Must run before showPaths and the folder adapter, since both read the lists it fills.
        loadPictures();
        showPaths(getString(R.string.photo_album_all), allPaths);
        albumList.setAdapter(new AlbumListAdapter(this, folders));

        albumTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                albumList.setVisibility(albumList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageFolder folder = folders.get(position);
                ArrayList<String> inFolder = new ArrayList<String>();
                for (String path : allPaths) {
                    // The parent is compared exactly, so only pictures directly in the folder
                    // match and pictures in its subfolders are left out. The result keeps the
                    // newest-first order of allPaths.
                    if (folder.getDirPath().equals(new File(path).getParent())) {
                        inFolder.add(path);
                    }
                }
                // The title is the folder's last path segment. A new adapter replaces the old one,
                // so later checked states come from this wall only.
                showPaths(new File(folder.getDirPath()).getName(), inFolder);
                albumList.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.tv_photo_album_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.tv_photo_album_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> picked = new ArrayList<String>();
                SparseBooleanArray checked = wallAdapter.getCheckedStates();
                // Each key is a position in the list the wall shows, turned back into a path
                // through shownPaths.
                for (int i = 0; i < checked.size(); i++) {
                    picked.add(shownPaths.get(checked.keyAt(i)));
                }
                // With nothing ticked, the activity stays open and shows a prompt instead of
                // returning an empty list.
                if (picked.isEmpty()) {
                    Toast.makeText(PhotoAlbumActivity.this, "请选择图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(RESULT_PATHS, picked));
                finish();
            }
        });
    }

    private void showPaths(String title, ArrayList<String> paths) {
        // Replaced together with wallAdapter so that checked positions index the same list the
        // adapter displays.
        shownPaths = paths;
        albumTitle.setText(title);
        wallAdapter = new PhotoWallAdapter(this, paths, maxCount);
        photoWall.setAdapter(wallAdapter);
    }

    /** All pictures on the device, newest first, and the folders that hold them. */
    private void loadPictures() {
        Cursor cursor = null;
        try {
            // Only the DATA column, the file path, is requested, so getString(0) reads it. Rows
            // come sorted by modification time, newest first.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            // LinkedHashMap keeps folders in first-seen order. With newest-first rows, folders are
            // ordered by their newest picture, and the path that creates a folder becomes its
            // cover.
            Map<String, ImageFolder> byDir = new LinkedHashMap<String, ImageFolder>();
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with no path, or whose file no longer exists, are skipped and counted in no
                // folder.
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                allPaths.add(path);
                String dir = new File(path).getParent();
                ImageFolder folder = byDir.get(dir);
                if (folder == null) {
                    folder = new ImageFolder(dir, path);
                    byDir.put(dir, folder);
                }
                folder.addImage();
            }
            folders.addAll(byDir.values());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}

/*
 * Shows a swipeable full-screen gallery of images whose URLs come in the intent, starting at a
 * given page. GalleryPagerAdapter creates one ImageDetailFragment per URL, and the title shows the
 * position as "current/total" while the user scrolls. The activity closes itself when no URLs are
 * passed.
 */
package cn.com.jallatec.xiaoka.communicate.msg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.view.fragment.ImageDetailFragment;

import java.util.List;

public class MediaGalleryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * URLs from the "urls" intent extra; one page is created per entry.
     */
    private List<String> urls;

    /**
     * Zero-based page to show first, from "startPos", with 0 as the default.
     */
    private int startPosition;

    /**
     * Cached urls.size(), used both as the adapter count and as the total in the titles.
     */
    private int pageCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSlideRight();
        if (getIntent() != null) {
            urls = getIntent().getStringArrayListExtra("urls");
            startPosition = getIntent().getIntExtra("startPos", 0);
            // With no URLs there is nothing to page through, so the activity closes before any
            // layout is set.
            if (urls == null || urls.isEmpty()) {
                finish();
                return;
            }
            pageCount = urls.size();
        } else {
            finish();
        }
        setContentView(R.layout.activity_media_gallery);
        GalleryPagerAdapter galleryPagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager());
        ViewPager galleryPager = (ViewPager) findViewById(R.id.pager);
        galleryPager.setAdapter(galleryPagerAdapter);
        // Jumps straight to the requested page: startPos 2 opens the third image.
        galleryPager.setCurrentItem(startPosition);
        galleryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called repeatedly while swiping, with the zero-based position shown plus one:
                // swiping from the first page of 5 shows "1/5".
                setTitle2((position + 1) + "/" + pageCount);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The title bar's back action closes the gallery.
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaGalleryActivity.this.finish();
            }
        });
    }

    @Override
    public void onClick(View v) {

    }


    /**
     * FragmentStatePagerAdapter keeps the state of pages that scroll out of view instead of their
     * fragments.
     */
    public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

        public GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page also gets its own "position/total" label, so the second of 5 images is
            // labelled "2/5".
            return ImageDetailFragment.newInstance(urls.get(position), (position + 1) + "/" + pageCount);
        }
    }
}

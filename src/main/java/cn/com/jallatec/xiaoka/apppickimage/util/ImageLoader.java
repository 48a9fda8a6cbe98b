package cn.com.jallatec.xiaoka.apppickimage.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Decodes pictures from files on a few background threads, scaled down, and puts each into its
 * ImageView unless the view has been given another path (its tag) meanwhile. Decoded pictures
 * are kept in a memory cache of an eighth of the heap.
 */
public class ImageLoader {

    public enum Type {
        FIFO, LIFO
    }

    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor executor;
    private final Type type;

    public ImageLoader(int threadCount, Type type) {
        this.type = type;
        executor = new ThreadPoolExecutor(threadCount, threadCount, 30, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>() {
                    @Override
                    public boolean offer(Runnable r) {
                        return ImageLoader.this.type == Type.LIFO ? offerFirst(r) : offerLast(r);
                    }
                });
        executor.allowCoreThreadTimeOut(true);
    }

    /** Loads the file at path into the view, decoded at 1/sampleSize of its size. */
    public void loadImage(final int sampleSize, final String path, final ImageView imageView) {
        imageView.setTag(path);
        final String key = path + "@" + sampleSize;
        Bitmap cached = cache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageDrawable(null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!path.equals(imageView.getTag())) {
                    return;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = Math.max(1, sampleSize);
                final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap == null) {
                    return;
                }
                cache.put(key, bitmap);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}

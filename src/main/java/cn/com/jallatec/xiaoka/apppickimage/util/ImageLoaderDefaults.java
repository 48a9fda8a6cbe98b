package cn.com.jallatec.xiaoka.apppickimage.util;

/**
 * The loader settings the picker's adapters share: three decoding threads, newest request first
 * (the rows just scrolled into view).
 */
public class ImageLoaderDefaults {

    public static int threadCount() {
        return 3;
    }

    public static ImageLoader.Type queueType() {
        return ImageLoader.Type.LIFO;
    }
}

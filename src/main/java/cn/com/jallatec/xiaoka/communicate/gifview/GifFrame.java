/*
 * Holds one decoded GIF frame, its delay and a link to the next frame.
 */
package cn.com.jallatec.xiaoka.communicate.gifview;

import android.graphics.Bitmap;

public class GifFrame {
    public Bitmap image;
    /**
     * 此Frame的延迟时间
     */
    public int delay;
    /**
     * Link to the following frame, so frames can be chained into a list; null ends the chain.
     */
    public GifFrame nextFrame = null;
 
    /**
     * 解析原始数据所得到的GifFrame
     * @param im
     * @param del
     */
    public GifFrame(Bitmap im, int del) {
        image =  im;
        delay = del;
    }
}

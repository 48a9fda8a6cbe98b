/*
 * Callback that reports whether parsing succeeded and which frame index it reached.
 */
package cn.com.jallatec.xiaoka.communicate.gifview;

public interface GifAction {
    public void parseOk(boolean parseStatus, int frameIndex);    
}

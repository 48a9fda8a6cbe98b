/*
 * Forwards each candidate point that the barcode decoder reports to the viewfinder view, which
 * collects the points through addPossibleResultPoint.
 */
package cn.com.jallatec.xiaoka.communicate.my.sweep.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class ViewfinderResultPointCallback implements ResultPointCallback {

    private final ViewfinderView viewfinderView;

    public ViewfinderResultPointCallback(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        viewfinderView.addPossibleResultPoint(point);
    }

}

/*
 * Adds a cancel action to the confirm callback inherited from ConfirmCallBackResult.
 */
package cn.com.jallatec.xiaoka.interfaces;

public interface ConfirmCallBack2Result extends ConfirmCallBackResult{

    public void cancel();

}

/*
 * Callback contract with one no-argument method, confirm, that returns nothing.
 */
package cn.com.jallatec.xiaoka.interfaces;

public interface ConfirmCallBackResult {
    public void confirm();
}

/*
 * Declares two no-argument callbacks, show and cancel, that implementers must supply.
 */
package cn.com.jallatec.xiaoka.view.loadingpage;

public interface CommonDialogListener {

	public abstract void show();
	public abstract void cancel();
}

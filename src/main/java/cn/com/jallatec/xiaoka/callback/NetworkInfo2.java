/*
 * Contract for a connection flag and an address string, each readable and writable.
 */
package cn.com.jallatec.xiaoka.callback;

public interface NetworkInfo2 {

	String getAddress();

	boolean isConnected();

	void setConnected(boolean connected);

	void setAddress(String address);
}

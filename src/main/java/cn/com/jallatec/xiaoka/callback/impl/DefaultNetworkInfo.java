/*
 * Plain in-memory NetworkInfo2 that reports disconnected with a null address until the setters
 * store new values, with no checks on either.
 */
package cn.com.jallatec.xiaoka.callback.impl;

import cn.com.jallatec.xiaoka.callback.NetworkInfo2;

/**
 * Default implementation for {@link NetworkInfo2}.
 */
public class DefaultNetworkInfo implements NetworkInfo2 {
	// members
	private boolean connected;
	private String address;

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * Stored as given, including null or empty values.
	 */
	@Override
	public void setAddress(String address) {
		this.address = address;
	}

}

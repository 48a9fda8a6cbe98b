/*
 * Declares what a connection host exposes: connection state, account configuration, channel,
 * roster, a background keep-connected switch and a forced reconnect.
 */
package com.elvavo.connect;

import com.elvavo.channel.Channel;
import com.elvavo.connect.impl.ConnectionConfiguration;

public interface ConnectionHost
{
	public boolean isConnected();

	public ConnectionConfiguration getAccount();

	public Channel getChannel();

	public ElvavoRoster getRoster();

	public void setInBackground(boolean keepConnectedInBackground);

	public void forceReconnect();
}

/*
 * Declares a single callback that receives each presence packet.
 */
package com.elvavo.connect.listener;

import com.elvavo.channel.packet.ElvavoPresence;

public interface ElvavoPresenceListener
{
	public void onPresence(ElvavoPresence presence);
}

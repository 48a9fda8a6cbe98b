/*
 * Declares callbacks for a loaded roster, changed sets or entries, and friend requests that carry
 * a direction and a pending flag.
 */
package com.elvavo.connect.listener;

import com.elvavo.connect.ElvavoRoster;
import com.elvavo.roster.ElvavoRosterSource;

public interface RosterListener
{
	public void onRosterLoaded(ElvavoRosterSource rosterSource);

	public void onRosterChanged(ElvavoRosterSource rosterSource, int changedSet);

	public void onRosterEntryChanged(ElvavoRosterSource rosterSource, String mixedStringOfJid, String operation);

	public void onFriendRequest(String requestFrom, ElvavoRoster.AddFriendRequestDirection direction, boolean pending);
}

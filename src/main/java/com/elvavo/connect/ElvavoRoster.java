/*
 * Declares roster operations and roster-listener registration, plus an enum that maps a
 * friend-request direction to an integer code and back.
 */
package com.elvavo.connect;

import com.elvavo.connect.listener.RosterListener;

public interface ElvavoRoster
{
	public enum AddFriendRequestDirection
	{
		Incoming(0),
		Outgoing(1);

		private final int _code;

		AddFriendRequestDirection(int code)
		{
			_code = code;
		}

		public int code()
		{
			return _code;
		}

		/**
		 * Only 0 and 1 map to a direction; any other code returns null, so callers must handle an
		 * unknown value.
		 */
		public static AddFriendRequestDirection fromCode(int value)
		{
			if (value == Incoming.code())
			{
				return Incoming;
			}
			else
			{
				if (value == Outgoing.code())
				{
					return Outgoing;
				}
			}

			return null;
		}
	}

	public boolean isSynced();

	public boolean isLoading();

	public void refresh();

	public void addRosterListener(RosterListener listener);

	public void removeRosterListener(RosterListener listener);

	public void removeFriend(String mixedJID);
}

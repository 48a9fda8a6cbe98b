/*
 * Nests a callback interface whose enum names the outcomes of a last-seen lookup.
 */
package com.elvavo.connect;

public interface ElvavoPresenceManager
{
	public interface LastSeenCallback
	{
		public enum LastSeenState
		{
			ONLINE, NEVER_SEEN, LAST_SEEN, ERROR
		}
	}
}

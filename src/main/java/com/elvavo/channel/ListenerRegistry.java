package com.elvavo.channel;

import com.google.common.base.Preconditions;
import com.elvavo.ElvavoLog;
import org.jivesoftware.smack.filter.PacketFilter;
import com.elvavo.connect.object.ElvavoPacketListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of packet listeners.
 */

abstract class ListenerRegistry {
	/**
	 * Keyed by listener equality, so each map holds at most one wrapper and filter per listener.
	 */
	protected final Map<ElvavoPacketListener, ListenerWrapper> pendingListeners;
	protected final Map<ElvavoPacketListener, ListenerWrapper> listeners;

	public ListenerRegistry() {
		pendingListeners = new ConcurrentHashMap<ElvavoPacketListener, ListenerWrapper>();
		listeners = new ConcurrentHashMap<ElvavoPacketListener, ListenerWrapper>();
	}

	/**
	 * Register the listener to the server, so that if there is some packet
	 * received, it can be notified in {@link ListenerWrapper#deliverPacket(String, org.jivesoftware.smack.packet.Packet)}
	 * @param listener the elvavo listener
     * @param filter  the filter as cast {@link PacketFilter}
     * @param registry the map the wrapper is put into
     */
	private void registerListener(ElvavoPacketListener listener, PacketFilter filter, Map<ElvavoPacketListener, ListenerWrapper> registry) {
		// A null listener throws NullPointerException. A listener that is already present keeps
		// its first filter, and the new filter is ignored.
		Preconditions.checkNotNull(listener, "listener cannot be null");        
        if (registry != null) {
	        if (registry.containsKey(listener)) {
	            ElvavoLog.debug("Channel", "listener already existed:" + listener.toString());
	        } else {
                registry.put(listener, new ListenerWrapper(listener, filter));
	        }
        }
	}

	/**
	 * clear all listener from the listener registry, All listener will be lost.
	 */
	public void clearListeners() {
		// Both maps are concurrent, so clearing during delivery does not throw. A delivery loop
		// already under way may still reach some wrappers.
		pendingListeners.clear();
		listeners.clear();
	}

	/**
	 * Add the listener which is used to process the incoming packet
	 * @param listener  the listener {@link ElvavoPacketListener}, which is used to listen the incoming
	 *                packet
     * @param filter the packet filter, only it matched the filter, the packet will be processed.
     */ 
	public void addListener(ElvavoPacketListener listener, PacketFilter filter) {
		registerListener(listener, filter, listeners);
	}

	/**
	 * get the listener wrapper
	 * 
	 * @return the listener wrapper map
	 */
	public Map<ElvavoPacketListener, ListenerWrapper> getListeners() {        
		// Returns the live map. PacketChannel iterates its values for every incoming packet.
		return listeners;
	}
}

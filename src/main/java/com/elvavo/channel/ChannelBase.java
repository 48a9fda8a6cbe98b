package com.elvavo.channel;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The base channel, whose all channel must be extends this base channel 
 */
abstract class ChannelBase extends ListenerRegistry {
	/**
	 * Static, so every channel shares these handlers. The copy-on-write set allows iteration while
	 * handlers are added or removed.
	 */
	private final static Set<ChannelListener> globalHandlers = new CopyOnWriteArraySet<ChannelListener>();
	
	private final Collection<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();

	/**
	 * the Global handler for server to send the packet
	 *
	 * @return The global handler list
	 */
	public static Collection<ChannelListener> getGlobalHandlers() {
		return Collections.unmodifiableCollection(globalHandlers);
	}

	/**
	 * Add global handler to the server
	 *
	 * @param packetHandler the server packet handler
	 */
	public static void addGlobalHandler(ChannelListener packetHandler) {
		if (!globalHandlers.contains(packetHandler)) {
			globalHandlers.add(packetHandler);
		}
	}

	/**
	 * Remove the server global handler
	 *
	 * @param packetHandler the server packet handler
	 */
	public static void removeGlobalHandler(ChannelListener packetHandler) {
		globalHandlers.remove(packetHandler);
	}

	/**
	 * add a connection listener, the connection listener will be used when
	 * server is connecting, disconnecting, or disconnected
	 *
	 * @param connectionListener the connectionListener to observe the connection state.
	 */
	public void addConnectionListener(ConnectionListener connectionListener) {
		// Null and duplicate listeners are ignored. The copy-on-write list lets notification loops
		// run while listeners change.
		if (connectionListener != null && !connectionListeners.contains(connectionListener)) {
			connectionListeners.add(connectionListener);
		}
	}

	/**
	 * Get the connection listener
	 * @return the connection listener list
     */
	public Collection<ConnectionListener> getConnectionListeners() {
		// Returns the live list, not a copy.
		return connectionListeners;
	}

	public abstract ConnectionConfig getConfig();
}

/*
 * Keeps an in-memory record of each contact's last presence, keyed by normalised JID, together
 * with the set of listeners that presence handlers notify. updatePresence overwrites the cached
 * status and type for a contact, and removePresence drops the entry. isAvailable is true only when
 * the cached type is available, so a contact with no entry counts as unavailable. clearCaches
 * empties both caches at once.
 */
package com.elvavo.roster;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.connect.ElvavoPresenceManager;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.listener.ElvavoPresenceListener;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class RosterPresenceManager implements ElvavoPresenceManager {
    public static class CachedPresence {
        String status;
        String type;
    }

    private final Set<ElvavoPresenceListener> listeners = Sets.newHashSet();
    /**
     * Has no size or time limit, so an entry stays until removePresence or clearCaches, or until a
     * later update overwrites it.
     */
    private Cache<String, CachedPresence> presenceCache = CacheBuilder.newBuilder().build();
    /**
     * Entries expire 30 minutes after being written.
     */
    private Cache<String, Date> availabilityCache = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.MINUTES).build();
    private ConnectionManager connection = null;

    public RosterPresenceManager(ConnectionManager connection) {
        this.connection = connection;
    }
    
    public void clearCaches() {
    	presenceCache.invalidateAll();
    	availabilityCache.invalidateAll();
    }

    /**
     * The existing entry is reused and both fields are overwritten, so an error presence followed
     * by an available one leaves type "available".
     */
    public void updatePresence(String from, ElvavoPresence presence) {
        String normalizedFrom = ElvavoStringUtils.normalizeJid(from);
        CachedPresence cached = presenceCache.getIfPresent(normalizedFrom);
        if (cached == null) {
            cached = new CachedPresence();
        }
        cached.status = presence.getStatus();
        cached.type = presence.getPresenceType().name();
        presenceCache.put(normalizedFrom, cached);
        // Runs after the put, so this tests the type just stored.
        if (isAvailable(normalizedFrom)) {
            //invalidate current presence expiration time
            availabilityCache.invalidate(from);
        }
    }

    public void removePresence(String from) {
        from = ElvavoStringUtils.normalizeJid(from);
        presenceCache.invalidate(from);
    }


    /**
     * Normalises the jid first, so the lookup matches keys written by updatePresence and
     * removePresence.
     */
    public boolean isAvailable(String jid) {
        jid = ElvavoStringUtils.normalizeJid(jid);
        CachedPresence cached;
        if ((cached = presenceCache.getIfPresent(jid)) != null) {
            return ElvavoPresence.Type.available.name().equals(cached.type);
        }
        return false;
    }

    /**
     * A set, so registering the same listener twice keeps one entry and it is notified once.
     */
    public void addListener(ElvavoPresenceListener listener) {
        listeners.add(listener);
    }

    /**
     * Callers get a read-only view of the live set, not a copy.
     */
    public Collection<ElvavoPresenceListener> getListeners() {
        return Collections.unmodifiableCollection(listeners);
    }

}

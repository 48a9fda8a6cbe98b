package com.elvavo.channel;

import com.elvavo.roster.RosterQuery;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import org.jivesoftware.smack.filter.PacketFilter;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.connect.object.ElvavoDataObject;
import com.elvavo.connect.object.ElvavoPacketListener;

import java.util.Set;

import org.jivesoftware.smack.packet.MaaiiSSOPacket;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.sasl.SASLMechanism;

/**
 * {@link ListenerWrapper} wraps the {@link ElvavoPacketListener} and
 * {@link PacketFilter}. It makes it simpler to
 * create a pile of {@link ListenerWrapper} instances and pass them around.
 *
 * @see ListenerRegistry
 */
public class ListenerWrapper {
	public ElvavoPacketListener listener = null;
	/**
	 * A null filter accepts every packet.
	 */
	public PacketFilter filter = null;

	public ListenerWrapper(ElvavoPacketListener listener, PacketFilter filter) {
		this.listener = listener;
		this.filter = filter;
	}
    
    /**
     * Packets of these types count as known but are not delivered, and they are not logged as
     * unknown.
     */
    private static Set<Class<? extends org.jivesoftware.smack.packet.Packet>> packetClasses = Sets.newHashSet();
    static {
        packetClasses.add(MaaiiSSOPacket.class);
        packetClasses.add(SASLMechanism.Success.class);
        packetClasses.add(SASLMechanism.SASLFailure.class);
        packetClasses.add(SASLMechanism.Challenge.class);
        packetClasses.add(SASLMechanism.Response.class);
    }
	/**
	 * Deliver the packet if it matched the filter 
	 * 
	 * @param packetId the packet id, which when received, it must be same as the packet id of the
	 *                 packet which is sent from the client
	 * @param packet   the packet is received from server
	 */
	public void deliverPacket(String packetId, org.jivesoftware.smack.packet.Packet packet) {
		ElvavoDataObject elvavoPacket = null;        
        // Order matters. Presence and Message are converted first, a ElvavoDataObject passes
        // through unchanged, and wrapping as ElvavoIQ is the last conversion tried.
        if (filter == null || filter.accept(packet)) {
            if (packet instanceof Presence) {
                elvavoPacket = new ElvavoPresence((Presence) packet);
            } else if (packet instanceof Message) {
                elvavoPacket = ElvavoMessage.fromPacket((Message) packet);
            } else if (packet instanceof org.jivesoftware.smack.packet.RosterPacket) {
                elvavoPacket = RosterQuery.fromRosterPacket((org.jivesoftware.smack.packet.RosterPacket) packet);
            } else if (packet instanceof ElvavoDataObject) {
                elvavoPacket = (ElvavoDataObject)packet;
            } else if (packet instanceof org.jivesoftware.smack.packet.IQ) {
                elvavoPacket = new ElvavoIQ((org.jivesoftware.smack.packet.IQ)packet);
            } else {
                boolean found = false;
                for (Class<? extends org.jivesoftware.smack.packet.Packet> pc : packetClasses) {
                    if (pc.isInstance(packet)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    ElvavoLog.error("ListenerWrapper", "THE PACKET IS NOT IElvavoPacket, NEED TO IMPLEMENT:" + packet.getClass().getName() + " listener:" + this.listener);            
                    if (ElvavoLog.isLoggable()) {
                        // Here found is false, so with logging enabled checkState throws
                        // IllegalStateException. Otherwise the packet is only logged and dropped.
                        Preconditions.checkState(found, "THE PACKET IS NOT IElvavoPacket, NEED TO IMPLEMENT:" + packet.getClass().getName());
                    }
                }
            }

            // The listener runs on the delivering thread, and only when a conversion produced a
            // packet.
            if (elvavoPacket != null) {
                listener.onPacketReceived(packetId, elvavoPacket);
            }
        }
	}
}

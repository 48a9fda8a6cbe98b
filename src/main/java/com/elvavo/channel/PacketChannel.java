package com.elvavo.channel;

import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.OfflineFetchIQ;
import org.jivesoftware.smack.filter.PacketIDFilter;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.MessageListener;
import com.elvavo.connect.object.ElvavoDataObject;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.connect.object.ElvavoPacketListener;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.type.ElvavoError;

import java.util.concurrent.ExecutorService;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

/**
 * The {@link PacketChannel} is one of the important core component of the SDK.
 * It kept the channel communicated with server. If it is disconnected, the 
 * channel can't send any packet to server. It can communicate (sending packet,
 * receiving packet) with server only when it is connected.
 * 
 */
public abstract class PacketChannel extends ChannelBase {
    /**
     * Created once in attachConnection and reused for every connection attached later.
     */
    private org.jivesoftware.smack.PacketListener packetListener = null;
    private org.jivesoftware.smack.PacketListener connectionHandler = null;
    
    /*
     * This has 3 states:
     * 1. Haven't sent yet. This is indicated by null
     * 2. Already sent and it is online. This is indicated by true
     * 3. Already sent and it is offline. This is indicated by false
     */
    protected Boolean lastOnline = null;

    /**
     * Synchronously sending a packet to server. In this method, the packet will 
     * post to server and the response, timeout or other error is delivered to the listener.
     *
     * @param packet   the packet sending to server
     * @param listener the call back network listener
     */
    public void sendPacket(final org.jivesoftware.smack.packet.Packet packet, ElvavoPacketListener listener) {
        org.jivesoftware.smack.PacketCollector collector = null;

        final String packetID = packet.getPacketID();
        if (!this.isConnected()) {
            ElvavoLog.error("Channel is not connected!");
            // When not connected, the listener gets a NOT_CONNECTED_SERVER error IQ carrying the
            // request's packet ID.
            if (listener != null) {
                ElvavoIQ errorResponse = ElvavoIQ.newIQError(ElvavoError.NOT_CONNECTED_SERVER);
                if (ConnectionConfig.errorListener != null) {
                    ConnectionConfig.errorListener.onError(ElvavoError.NOT_CONNECTED_SERVER.code());
                }
                errorResponse.setPacketID(packetID);
                final ListenerWrapper wapper = new ListenerWrapper(listener, new PacketIDFilter(packetID));
                wapper.deliverPacket(packetID, errorResponse);
            }
            return;
        }

        try {
            final org.jivesoftware.smack.filter.PacketIDFilter filter = new org.jivesoftware.smack.filter.PacketIDFilter(packetID);
            org.jivesoftware.smack.tcp.XMPPTCPConnection sentOn = getConnection();
            collector = sentOn.createPacketCollector(filter);
            // return with the same thread
            sentOn.sendPacket(packet);
            if (listener != null) {
                // A negative value, which every non-IQ packet keeps, selects the configured reply
                // timeout. A custom timeout of 0 is passed on unchanged.
                long customTimeOut = -1;
                if (packet instanceof ElvavoIQ) {
                    customTimeOut = ((ElvavoIQ)packet).getCustomTimeout();
                }
                long timeout = customTimeOut < 0 ? getConfig().getReplyTimeout() : customTimeOut;
                org.jivesoftware.smack.packet.Packet packetRes = null;
                // a reply never comes over a connection closed meanwhile (a login as another user
                // replaces it): the wait ends with it, not blocking the channel's queue
                for (long waited = 0; packetRes == null && waited < timeout && sentOn.isConnected(); waited += 500) {
                    packetRes = collector.nextResult(Math.min(500, timeout - waited));
                }
                if (packetRes != null) {
                    // create the listener registry after the received packet ID
                    final ListenerWrapper wapper = new ListenerWrapper(listener, new PacketIDFilter(packetRes.getPacketID()));
                    wapper.deliverPacket(packetID, packetRes);
                } else {
                    // A null reply is reported as SDK_TIMEOUT to both the global error listener
                    // and the packet listener.
                    ElvavoLog.debug("ChannelPacket", "Request id:" + packetID + " the response is null, send the service_unavailable error");
                    ElvavoIQ errorResponse = ElvavoIQ.newIQError(ElvavoError.SDK_TIMEOUT);
                    if (ConnectionConfig.errorListener != null) {
                        ConnectionConfig.errorListener.onError(ElvavoError.SDK_TIMEOUT.code());
                    }
                    errorResponse.setPacketID(packetID);
                    final ListenerWrapper wapper = new ListenerWrapper(listener, new PacketIDFilter(packetID));
                    wapper.deliverPacket(packetID, errorResponse);
                }
            }

        } catch (Exception e) {
            // An exception reaches the global error listener, with UNKNOWN. The packet listener
            // hears only of a connection that closed after the check above, as when not connected.
            ElvavoLog.errorWithThrowable("Failed to send request or process response:", e);
            if (ConnectionConfig.errorListener != null) {
                ConnectionConfig.errorListener.onError(ElvavoError.UNKNOWN.code());
            }
            if (listener != null && e instanceof org.jivesoftware.smack.SmackException.NotConnectedException) {
                ElvavoIQ errorResponse = ElvavoIQ.newIQError(ElvavoError.NOT_CONNECTED_SERVER);
                errorResponse.setPacketID(packetID);
                new ListenerWrapper(listener, new PacketIDFilter(packetID)).deliverPacket(packetID, errorResponse);
            }
        } finally {
            // Runs whenever a collector was obtained, including after an exception.
            if (collector != null) {
                collector.cancel();
            }
        }
    }

    /**
     * Submit the packet to the Channel, the submitted packet is sent asynchronously
     * to the server.  It can be any kind of packet includes {@link ElvavoIQ}, or
     * just the sign up packet.
     *
     * @param packet   the packet which need to be sent to server
     * @param listener the list to listen the response from server
     * @return the status of ElvavoError, please reference to {@link com.elvavo.type.ElvavoError}
     *         for the error code and the detail of error
     */
    protected int submitPacket(final org.jivesoftware.smack.packet.Packet packet, final ElvavoPacketListener listener) {
        // Returns NO_ERROR once the packet is queued, and later failures arrive only through the
        // listeners. When not connected, the listener is never called.
        int errcode = ElvavoError.NO_ERROR.code();
        if (!this.isConnected()) {
            ElvavoLog.error("ChannelPacket", "CAN NOT send packet, No connected to server now");
            if (ConnectionConfig.errorListener != null) {
                ConnectionConfig.errorListener.onError(ElvavoError.NOT_CONNECTED_SERVER.code());
            }            
            errcode = ElvavoError.NOT_CONNECTED_SERVER.code();
        } else {
            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    sendPacket(packet, listener);
                }
            });
        }        
        return errcode;
    }

    /**
     * The send IQ async.
     * @param iq the iq packet
     * @param listener the packet listener which is used to listen the processed packet
     * @return int the return state
     */
    private int sendIQAsync(final ElvavoIQ iq, final ElvavoPacketListener listener) {
        return submitPacket(iq, listener);
    }

    /**
     * Send the IQ 
     * @param packet the IQ packet
     * @param callback The callback, which is used to receive the response packet
     * @return  the error code, the error code can found at {@link com.elvavo.type.ElvavoError}
     */
	public int sendIQ(ElvavoIQ packet, final ElvavoIQCallback callback) {
        final String packetId = packet.getPacketID();
        
        int result;
        // A null callback sends without a listener, so sendPacket skips all reply handling.
        result = sendIQAsync(packet, callback != null ? new ElvavoPacketListener() {
            @Override
            public void onPacketReceived(String responsePacketId, ElvavoDataObject elvavoResponse) {
                try {
                    // Checked first so a timeout always reaches onError, even when the request ID
                    // would not match.
                    if (elvavoResponse.getPacketError() != null
                            && elvavoResponse.getPacketError().getElvavoError() == ElvavoError.SDK_TIMEOUT) {                        
                        callback.onError(ElvavoIQ.newIQError(ElvavoError.SDK_TIMEOUT));
                    } else {
                        // A null request ID accepts a reply with any ID.
                        if (packetId == null || packetId.equals(responsePacketId)) {
                            if (!(elvavoResponse instanceof ElvavoIQ)) {
                                ElvavoLog.error("ChannelPacket","sendIQ:response is not ElvavoIQ :" + elvavoResponse.getClass().getName());
                                ElvavoIQ elvavoIQ = ElvavoIQ.newIQError(ElvavoError.PACKET_ID_NOT_EQUAL);
                                if (ConnectionConfig.errorListener != null) {
                                    ConnectionConfig.errorListener.onError(ElvavoError.PACKET_ID_NOT_EQUAL.code());
                                }                                
                                callback.onError(elvavoIQ);
                            } else {
                                ElvavoIQ responseIQ = (ElvavoIQ) elvavoResponse;
                                // Error-type responses go to onError with the
                                // response itself. Any other type completes.
                                if (responseIQ.getType().equals(org.jivesoftware.smack.packet.IQ.Type.ERROR)) {
                                    callback.onError(responseIQ);
                                } else {
                                    callback.onSuccess(responsePacketId, responseIQ);
                                }                                
                            }
                        } else {
                            ElvavoLog.error("ChannelPacket","sendIQ:packetID is not equal");
                            ElvavoIQ elvavoIQ = ElvavoIQ.newIQError(ElvavoError.PACKET_ID_NOT_EQUAL);
                            if (ConnectionConfig.errorListener != null) {
                                ConnectionConfig.errorListener.onError(ElvavoError.PACKET_ID_NOT_EQUAL.code());
                            }
                            callback.onError(elvavoIQ);
                        }
                    }
                } catch (Throwable e) {
                    // Throwables from the callback are logged and swallowed here instead of
                    // reaching the executor thread.
                    ElvavoLog.errorWithThrowable("Error on sending call back!", e);
                }
            }
        } : null);
        
        return result;
	}

    /**
     * Send presence to server
     *
     * @param presence the elvavo presence which need to be sent to server
     * @return the error code
     */
    public int sendPresence(final ElvavoPresence presence) {
        int errcode = ElvavoError.ILLEGAL_STATE.code();
        // An empty presence that matches the last acknowledged state is skipped with
        // ILLEGAL_STATE. For example, when lastOnline is true, another available presence is not
        // sent. While lastOnline is null, nothing is skipped.
        if (presence.isEmptyPresence() && lastOnline != null
                && lastOnline.booleanValue() == (presence.getPresenceType() == ElvavoPresence.Type.available)) {
            ElvavoLog.info("Already send a online/offline presence to server. Last is online : " + lastOnline);
            return errcode;
        }
        boolean userAvailable = ElvavoDatabase.PresenceSettings.presenceUserAvailable.getBoolean(false);
        // The stored flag defaults to false, so an unavailable presence is skipped until an
        // available presence has been acknowledged.
        if (presence.getPresenceType() == ElvavoPresence.Type.unavailable && !userAvailable) { // offline presence only while available
            ElvavoLog.info("Already send a online/offline presence to server. ElvavoDatabase.Presence.UserAvailable : " + userAvailable);
            return errcode;
        }
        
        errcode = submitPacket(presence.toPresence(), new ElvavoPacketListener() {
            @Override
            public void onPacketReceived(String packetId, ElvavoDataObject elvavoResponse) {
                // State changes only for an empty presence answered by a presence reply. Any other
                // reply leaves lastOnline and the stored flag unchanged.
                if ((elvavoResponse instanceof Presence || elvavoResponse instanceof ElvavoPresence) && presence.isEmptyPresence()) {
                    lastOnline = presence.getPresenceType() == ElvavoPresence.Type.available;
                    if (presence.getPresenceType() == ElvavoPresence.Type.available) {
                        ElvavoDatabase.PresenceSettings.presenceUserAvailable.setBoolean(true);
                    } else if (presence.getPresenceType() == ElvavoPresence.Type.unavailable) {
                        ElvavoDatabase.PresenceSettings.presenceUserAvailable.setBoolean(false);
                    }
                }
            }
        });
        return errcode;
    }
	
	/**
	 * Send heart beat packet to server
	 * @return the error code
	 */
	public int sendHeartbeat() {
        // The counter is reset before the user check, so it is reset even when nothing is sent.
        MessageListener.resetOfflineMessageCounter();    
        if (!TextUtils.isEmpty(ElvavoDatabase.UserSettings.currentUser.getValue())) {
            // Sent without a listener, so the reply is not handled here.
            return submitPacket(new OfflineFetchIQ(), null);
        } else {
            // no current user
            return ElvavoError.UNKNOWN_USER.code();
        }
    }
	
	/**
     * Send presence to server
     *
     * @param presence the elvavo presence 
     * @param callback the callback call when packet is back from server
     * @return the error code
     */
    public int sendPresenceWithCallback(ElvavoPresence presence, ElvavoPacketListener callback) {        
        return submitPacket(presence.toPresence(), callback);
    }
    
    /**
     * Send message
     */
    public int sendMessage(ElvavoMessage message) {
        int errcode = ElvavoError.NO_ERROR.code();
        if (message != null) {        	
            errcode = submitPacket(ElvavoMessage.toPacket(message), null);
        } else {
            // no message to send
            if (ConnectionConfig.errorListener != null) {
                ConnectionConfig.errorListener.onError(ElvavoError.INVALID_PACKET.code());
            }
            // A null message is reported to the error listener and returned as INVALID_PACKET.
            errcode = ElvavoError.INVALID_PACKET.code();
        }
        return errcode;
    }
    
    protected void attachConnection(XMPPConnection connection) {
        if (packetListener == null) {
            packetListener = new org.jivesoftware.smack.PacketListener() {
                @Override
                public void processPacket(org.jivesoftware.smack.packet.Packet packet) {
                    // Only the listeners map is dispatched, and pendingListeners never receive
                    // packets. Each wrapper applies its own filter.
                    for (ListenerWrapper wrapper : getListeners().values()) {
                    	wrapper.deliverPacket(packet.getPacketID(), packet);
                    }
                }
            };
        }
        connection.addPacketListener(packetListener, null);
    }
    
    protected abstract org.jivesoftware.smack.tcp.XMPPTCPConnection getConnection();
    
    public abstract boolean isConnected();
    
    public abstract boolean isAuthenticated();
    
    protected abstract ExecutorService getExecutor();
}

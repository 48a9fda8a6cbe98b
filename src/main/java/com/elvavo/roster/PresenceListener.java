package com.elvavo.roster;

import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.listener.ElvavoPresenceListener;
import com.elvavo.connect.object.ElvavoDataObject;
import com.elvavo.connect.object.ElvavoPacketListener;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ObjectContext;

import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Implementation of listener in order to listen to presence
 * stanza such as contact availability, friend request, etc.
 * and saving it to local database.
 */
public class PresenceListener implements ElvavoPacketListener {
    private static final String TAG = PresenceListener.class.getSimpleName();
    private ConnectionManager connection;

    /**
     * Store connection object for sending presence packets and
     * accessing the roster and the presence storage.
     * 
     * @param connection connection used by this listener
     */
	public PresenceListener(ConnectionManager connection) {
	    this.connection = connection;
    }

    @Override
	public void onPacketReceived(String source, ElvavoDataObject packet) {
		// Packets that are not ElvavoPresence are ignored.
		if (packet instanceof ElvavoPresence) {
			ElvavoPresence presence = (ElvavoPresence) packet;
			
			//Check how the presence request is handled, and if it should be notified to the listener
			ElvavoRosterImpl.SubscriptionMode subscriptionMode = ((ElvavoRosterImpl) connection.getRoster()).getSubscriptionMode();
			
			boolean shouldNotify = false;
			
			String from = presence.getFrom();
            // Everything below is keyed on normalizedFrom. When it is empty, the packet is only
            // logged: nothing is saved and no listener is told.
            String normalizedFrom = StringUtils.parseBareAddress(from);
            
            if (TextUtils.isEmpty(normalizedFrom)) {
            	ElvavoLog.error(TAG, "Cannot get sender JID from packet!");
            }
            else {
            	// The status is saved for every presence type, including unavailable and
            	// subscribe, before the type is looked at.
            	if (presence.getStatus() != null) {
	                saveContact(normalizedFrom, presence.getStatus());
	            }
            	
	            ElvavoPresence p = null;
	            switch (presence.getPresenceType()) {
	                case available:
	                    connection.getPresenceStorage().updatePresence(normalizedFrom, presence);
	                    shouldNotify = true;
	                    break;
	                case unavailable:
	                    connection.getPresenceStorage().removePresence(normalizedFrom);
	                    shouldNotify = true;
	                    break;
	                case subscribe:
	                	switch (subscriptionMode) {
	                	case accept_all:
	                		p = new ElvavoPresence(ElvavoPresence.Type.subscribed);
		                	// The reply goes to the raw from value, not the normalized one.
		                	p.setTo(presence.getFrom());
		                	connection.sendPresence(p);
		                	break;
	                	case reject_all:
	                		p = new ElvavoPresence(ElvavoPresence.Type.unsubscribed);
		                	p.setTo(presence.getFrom());
		                	connection.sendPresence(p);
	                		break;
	                	case manual:
	                		//save as pending friend request
	                	    Date creationDate = new Date();
	                	    insertAddFriendRequest(normalizedFrom,creationDate,presence.getNote());
	                    	break;
	                	default:
	                		break;
	                	}
	                	
	                    break;
	                case unsubscribe:
	                // These change no storage and notify no listener.
	                case unsubscribed:
	                	break;
	                case error:
	                	 // An error presence is stored and passed to listeners like an available
	                	 // one, but only when StringUtils.parseResource(from) is empty.
	                	 if (TextUtils.equals("",StringUtils.parseResource(from))){
                             connection.getPresenceStorage().updatePresence(normalizedFrom, presence);
                             shouldNotify = true;
                         }
	                    break;
	                default:
	                    break;
	            }
	            
	            if (shouldNotify) {
	                notifyListeners(presence);
	            }
	        }
		}
    }

    private void notifyListeners(ElvavoPresence presence) {
        // Each listener receives the original presence object.
        for(ElvavoPresenceListener listener: connection.getPresenceStorage().getListeners()){
            listener.onPresence(presence);
        }
    }

    /**
     * The status is mirrored into the user settings only when the sender is the current user, and
     * it is written to both DAOs for every sender.
     */
    private void saveContact(String normalizedFrom , String presenceStatus) {
        if(normalizedFrom.equals(ElvavoDatabase.UserSettings.currentUser.getString())){
            ElvavoDatabase.UserSettings.status.set(presenceStatus);
        }
        DatabaseObjectFactory.ElvavoUserDao.updateUserStatus(normalizedFrom, presenceStatus);
        DatabaseObjectFactory.UserProfileDao.updateStatus(normalizedFrom, presenceStatus);
    }
    
    private void insertAddFriendRequest(String from,Date date,String note){
        ObjectContext objectContext = new ObjectContext();
        // A repeated subscribe from the same jid, or one from an existing Elvavo user, saves
        // nothing.
        if (DatabaseObjectFactory.AddFriendRequestDao.getAddFriendRequest(from,ElvavoRoster.AddFriendRequestDirection.Incoming,objectContext) == null
                && DatabaseObjectFactory.ElvavoUserDao.getElvavoUser(from) == null) {
            ElvavoLog.debug(TAG, "insertAddFriendRequest, from = " + from + " note = " + note);
            DatabaseObjectFactory.AddFriendRequestDao.saveAddFriendRequest(from, ElvavoRoster.AddFriendRequestDirection.Incoming, date,note, objectContext);
        } 
    }
}

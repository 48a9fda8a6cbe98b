/*
 * Wraps a Smack Presence with app-level type and mode enums and a separately held note. Setters
 * write straight to the wrapped presence, except the note, which reaches the stanza only when
 * toPresence adds it as an extension. For a bare available presence, toPresence also adds
 * allocation and network extensions. Incoming presences are wrapped through the Presence
 * constructor, which reads the note back out.
 */
package com.elvavo.channel.packet;

import android.text.TextUtils;

import com.elvavo.chat.MessageElementFactory;
import com.elvavo.chat.MessageElementType;
import com.elvavo.connect.object.ElvavoDataObject;
import com.elvavo.database.AppDatabase;
import com.elvavo.database.ElvavoDatabase;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

public class ElvavoPresence implements ElvavoDataObject {

    private Presence presence;
    private String note;
    
    /**
     * Each name must equal a Presence.Type constant name, since conversion both ways goes through
     * valueOf by name; a mismatch throws IllegalArgumentException.
     */
    public enum Type {
        available, 
        unavailable, 
        subscribe, 
        subscribed, 
        unsubscribe, 
        unsubscribed, 
        error
    };

    /**
     * Same naming rule, against Presence.Mode.
     */
    public enum Mode {
        chat, available, away, xa, dnd
    };

    public ElvavoPresence() {
        presence = new Presence(Presence.Type.available);
        presence.setMode(Presence.Mode.available);
    }

    public ElvavoPresence(Type type) {
        this();
        setPresenceType(type);
    }

    public ElvavoPresence(Presence presence) {
        super();
        this.presence = presence;
        // The cast requires any extension under the note name and namespace to be a NoteElement.
        MessageElementFactory.NoteElement noteElement = (MessageElementFactory.NoteElement) presence.getExtension(MessageElementType.NOTE.getName(), MessageElementType.NOTE.getNamespace());
        if (noteElement != null) {
            this.note = noteElement.getNote();
        }
    }
    
    /**
     * For example, createSubscription("x@host", "hi") gives a subscribe presence from the current
     * user to x@host, with the note added when toPresence runs.
     */
    public static ElvavoPresence createSubscription(String to, String note) {
        ElvavoPresence presence = new ElvavoPresence();
        presence.setFrom(ElvavoDatabase.UserSettings.currentUser.getValue());
        presence.setTo(to);
        presence.setPresenceType(Type.subscribe);
        presence.setNote(note);
        return presence;
    }
    
    public void setPresenceType(Type type) {
        Presence.Type xmppType = Presence.Type.valueOf(type.name());
        presence.setType(xmppType);
    }

    public Type getPresenceType() {
        Presence.Type xmppType = presence.getType();
        return Type.valueOf(xmppType.name());
    }

    public void setMode(Mode mode) {
        Presence.Mode xmppMode = Presence.Mode.valueOf(mode.name());
        presence.setMode(xmppMode);
    }
    
    public void setTo(String to) {
        presence.setTo(to);
    }

    public void setNote(String note) {
        this.note = note;
    }
    
    public String getNote() {
        return note;
    }

    /**
     * True only when to and from are empty, language and status are null, and a type is set.
     */
    public boolean isEmptyPresence() {
        return TextUtils.isEmpty(presence.getTo()) &&
                TextUtils.isEmpty(presence.getFrom()) &&
                presence.getLanguage() == null &&
                presence.getStatus() == null &&
                presence.getType() != null;
    }

    @Override
    public ElvavoPacketError getPacketError() {
        XMPPError error = presence.getError();
        if (error == null) {
            return null;
        }
        // Unlike ElvavoIQ, this always wraps the error in a new ElvavoPacketError.
        return new ElvavoPacketError(error);
    }
    
    public String getFrom() {
        return presence.getFrom();
    }

    public void setFrom(String from) {
        presence.setFrom(from);
    }

    public void setPacketId(String packetId) {
        presence.setPacketID(packetId);
    }

    public String getStatus() {
        return presence.getStatus();
    }

    /**
     * Adds the extensions to the wrapped presence and returns that same object, not a copy; the
     * allocation extensions are added before the note.
     */
    public Presence toPresence() {
        addAllocationExtensions();
        addNoteExtension();
        return presence;
    }

    private void addAllocationExtensions() {
        // Only an empty available presence gets these extensions, and only while no allocations
        // extension is present yet.
        if (isEmptyPresence() && getPresenceType() == Type.available) {
            // Add allocation data if this an empty presence packet.
            String namespace = "jabber:iq:elvavo:management";
            
            if (presence.getExtension("allocations", namespace) == null) {
                // Add feature extension carrying the allocations.
                MessageElementFactory.FeatureElement feature = new MessageElementFactory.FeatureElement();
                // An AllocationsExtension with no JSON, which builds a self-closed allocations
                // element.
                feature.setAllocations(new AllocationsExtension());
                presence.addExtension(feature);
                
                // Add network extension.
                MessageElementFactory.Network network = MessageElementFactory.Network.fromContext(AppDatabase.getContext());
                presence.addExtension(network);
            }
        }
    }

    private void addNoteExtension() {
        // The note goes out only on a subscribe presence, and only when it is not empty.
        if (!TextUtils.isEmpty(note) && getPresenceType() == Type.subscribe) {
            MessageElementFactory.NoteElement noteElement = new MessageElementFactory.NoteElement();
            noteElement.setNote(note);
            presence.addExtension(noteElement);
        }
    }

}

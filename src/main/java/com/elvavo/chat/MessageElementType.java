/*
 * Names each XML child element the messaging code recognises by its element name and namespace,
 * and looks up a constant from either its Java name or that pair. Several element names repeat
 * across namespaces, such as received, request and joined, so a match needs both parts.
 */
package com.elvavo.chat;

public enum MessageElementType {
	TAGS                        ("tags",           "urn:elvavo"),
	
	//Used for server to inform user of received messages
	CLIENT_RECEIPT				("received",	   "urn:xmpp:receipts"),
	
	//Used for server to inform user message has been sent to server
	SERVER_RECEIPT				("received",	   "urn:elvavo:receipts:server"),

	//Used for server to inform user message has been displayed to recipient 
	DISPLAYED_RECEIPT			("displayed",	   "urn:elvavo:receipts"),

	SMS_RECEIPT                 ("receipt",        "urn:elvavo:sms"),
	
	/**
	 * Requests reuse the receipt namespaces and differ from CLIENT_RECEIPT and SERVER_RECEIPT only
	 * by element name.
	 */
	CLIENT_REQUEST				("request",		   "urn:xmpp:receipts"),
	SERVER_REQUEST				("request",		   "urn:elvavo:receipts:server"),

	ELVAVO_IDENTITY              ("identity",       "urn:elvavo:identity"),
	ELVAVO_ADDRESSES             ("addresses",      "http://jabber.org/protocol/address"),
	
	XMPP_DELAY                  ("delay",          "urn:xmpp:delay"),
	XMPP_GEOLOC					("geoloc",		   "http://jabber.org/protocol/geoloc"),
	XMPP_NICK					("nick",		   "http://jabber.org/protocol/nick"),
	
	MESSAGE_THEME               ("theme",          "urn:elvavo:theme"),
	
	//Chat states
	CHATSTATES_ACTIVE			("active",		    "http://jabber.org/protocol/chatstates"),
	CHATSTATES_COMPOSING		("composing",	    "http://jabber.org/protocol/chatstates"),
	CHATSTATES_PAUSED			("paused",		    "http://jabber.org/protocol/chatstates"),
	CHATSTATES_INACTIVE			("inactive",        "http://jabber.org/protocol/chatstates"),
	CHATSTATES_GONE				("gone",		    "http://jabber.org/protocol/chatstates"),
	
	GROUP_JOINED			    ("joined",		    "urn:elvavo:group"),
	GROUP_INVITE				("invite",		    "urn:elvavo:group"),
	GROUP_LEAVE				    ("leave",		    "urn:elvavo:group"),
	GROUP_LEFT					("left",		    "urn:elvavo:group"),
	GROUP_KICK			        ("kick", 		    "urn:elvavo:group"),
	GROUP_PROPERTIES            ("properties",   	"urn:elvavo:group"),
	GROUP_ROLES                 ("roles",       	"urn:elvavo:group"),
	GROUP_ERROR                 ("error",       	"urn:elvavo:group"),
	GROUP      			        ("group",           "jabber:client"),

	//Custom profile
	CUSTOM_JOINED				("joined",			"urn:m800:xmpp:generic"),
	/**
	 * Shares the generic namespace with CUSTOM_JOINED above, whose element name joined also
	 * appears under the group namespace.
	 */
	INQUIRY_TERMINATED			("inquiry_terminated",		"urn:m800:xmpp:generic"),
	
	//Bits of binary
	EMBEDDED_DATA               ("data",        "urn:xmpp:bob"),
	
	//Embedded file
    EMBEDDED_FILE               ("file",        "urn:elvavo:filesharing"),
	
    //Ephemeral
    EPHEMERAL					("ephemeral", "urn:elvavo:ephemeral"),
    
    /**
     * The element name is the single letter f, not the constant name.
     */
    FEATURE						("f", "urn:elvavo:feature"),
    UNSUPPORTED					("unsupported", "urn:elvavo:feature"),
    
    //Feature resource
    RESOURCE                    ("resource", "urn:elvavo:resource"),
    
    EVENT						("event", "http://jabber.org/protocol/pubsub#event"),

    /**
     * Both lookups return this when nothing matches, so callers see NONE rather than null or an
     * exception.
     */
    NONE                        ("none",             "urn:elvavo:nothing_happened"),
    
    //Presence note
    NOTE                        ("note",                "urn:elvavo:xmpp:presence:note"),
    ;

	private String name;
	private String namespace;

	private MessageElementType(String name, String namespace){
		this.name = name;
		this.namespace = namespace;
	}
	
	public String getName(){
		return name;
	}
	
	public String getNamespace(){
		return namespace;
	}
	
	/**
	 * Matches the Java constant name, for example XMPP_DELAY rather than the element name delay.
	 * An unknown or null string gives NONE because the exception from valueOf is caught.
	 */
	public static MessageElementType fromString(String elementName){
		MessageElementType result;
		
		try {
			result = MessageElementType.valueOf(elementName); 
		} catch (Exception ex){
			result = MessageElementType.NONE;
		}
		
		return result;
	}
	
	/**
	 * Compares both parts ignoring case and returns the first constant in declaration order. For
	 * example, ("received", "urn:xmpp:receipts") gives CLIENT_RECEIPT, the same name in
	 * urn:elvavo:receipts:server gives SERVER_RECEIPT, and a null name gives NONE.
	 */
	public static MessageElementType fromString(String name, String namespace) {
		for(MessageElementType type : MessageElementType.values()) {
			if(type.getName().equalsIgnoreCase(name) && type.getNamespace().equalsIgnoreCase(namespace)){
				return type;
			}
		}

		return MessageElementType.NONE;
	}
}

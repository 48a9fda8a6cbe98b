/*
 * Parses the ping request in the urn:xmpp:ping namespace into a new PingPacket for Smack, taking
 * nothing from the XML.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.PingPacket;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PingProvider implements org.jivesoftware.smack.provider.IQProvider {
	
	private static PingProvider instance = null;
	
	public static void register()
	{
		// One shared instance is registered for the ping element in that namespace.
		org.jivesoftware.smack.provider.ProviderManager.addIQProvider("ping", "urn:xmpp:ping", getInstance());
	}

	public static PingProvider getInstance()
	{
		if( instance == null )
			instance = new PingProvider();
		return instance;
	}
	
	PingProvider() {
		super();
	}

	@Override
	public org.jivesoftware.smack.packet.IQ parseIQ(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		PingPacket _iq= new PingPacket();
		     
		// The ping element carries no data, so the loop only advances the parser to the closing
		// ping tag or the end of the document.
		while (true) {
	    	  if( XmlPullParser.START_TAG == parser.getEventType() ){
	    		  if( "ping".equalsIgnoreCase(parser.getName()) ){
		    	  }
    		  }
	    	  if( XmlPullParser.END_TAG == parser.getEventType() ){
	    		  if( "ping".equalsIgnoreCase(parser.getName()) ){
	    			  break;
	    		  }
	    	  }
	    	  else if( XmlPullParser.END_DOCUMENT == parser.getEventType() ){
	    		  //end of element
	    		  break;
	    	  }
	    	  parser.next();
		}
		
		return _iq;
	}

}

package com.elvavo.utils;

import com.google.common.base.Strings;
import com.elvavo.ElvavoLog;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * The ElvavoStringUtils class provides specific helpers for deal with strings.
 */
public class ElvavoStringUtils extends org.jivesoftware.smack.util.StringUtils
{
	/**
	 * These arrays are parallel: entry i of one maps to entry i of the other, and regex group i+1
	 * matches entry i. Keep their order and length in step.
	 */
	private static final String[] XML_CHARS =     {"&",     "<",    ">",     "\"",      "'"};
	private static final String[] XML_ENTITIES =  {"&amp;", "&lt;", "&gt;", "&quot;",  "&apos;"};
	
	/**
	 * Strings are joined unquoted. None of these are regex metacharacters, so a new entry that is
	 * one needs Pattern.quote.
	 */
	public static final Pattern ESCAPE_PATTERN = Pattern.compile(buildRegexAlternation(XML_CHARS));
	public static final Pattern UNESCAPE_PATTERN = Pattern.compile(buildRegexAlternation(XML_ENTITIES));
	
	/**
	 * Gets the default UTC date format "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".
	 * 
	 * @return the UTC DateFormat
	 */
	public static DateFormat getUtcDateFormat() {
		return getUtcDateFormat(false);
	}
	
	public static DateFormat getUtcDateFormat(boolean isLocal) {
		
		ElvavoDateFormat format =
				new ElvavoDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
						Locale.US, isLocal);
		// The pattern prints a literal Z, so the zone must be GMT for the output to be UTC.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}
	
	/**
	 * The user part of a JID: "alice" for "alice@carrier/res". A string without "@" is all user
	 * part (minus any resource); null gives null.
	 */
	public static String parseUsername(String jid) {
		if (jid == null) {
			return null;
		}
		String bare = stripResource(jid);
		int at = bare.indexOf('@');
		return at < 0 ? bare : bare.substring(0, at);
	}

	/**
	 * The carrier (domain) part of a JID: "carrier" for "alice@carrier/res"; null when there is
	 * no "@".
	 */
	public static String parseCarrier(String jid) {
		if (jid == null) {
			return null;
		}
		String bare = stripResource(jid);
		int at = bare.indexOf('@');
		return at < 0 ? null : bare.substring(at + 1);
	}

	private static String stripResource(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	/**
	 * A JID as stored and compared: bare (no resource), trimmed and lower case.
	 */
	public static String normalizeJid(String jid) {
		if (jid == null) {
			return null;
		}
		return stripResource(jid.trim()).toLowerCase(Locale.US);
	}

	/**
	 * The JID when it is a full JID (user, carrier and resource), otherwise null.
	 */
	public static String parseFullJid(String jid) {
		if (jid == null) {
			return null;
		}
		int at = jid.indexOf('@');
		int slash = jid.indexOf('/');
		return (at > 0 && slash > at + 1 && slash < jid.length() - 1) ? jid : null;
	}

	/**
	 * The phone number in a JID's user part: its digits, keeping a leading "+".
	 */
	public static String extractNumber(String jid) {
		String user = parseUsername(jid);
		if (user == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < user.length(); i++) {
			char c = user.charAt(i);
			if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Text in Unicode normal form C, so equal texts compare equal.
	 */
	public static String normalizeText(String text) {
		return text == null ? null : java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFC);
	}

	/**
	 * Escape special XML characters to corresponding XML entities
	 */
	public static String escapeXml(String inputXML){
		
		if (Strings.isNullOrEmpty(inputXML)) {
			return inputXML;
		}
		
		Matcher matchXML = ESCAPE_PATTERN.matcher(inputXML);
		
		StringBuffer xmlBuffer = new StringBuffer();
		  // The replacement strings contain no $ or backslash, so appendReplacement inserts them
		  // literally.
		  while (matchXML.find()) {

		    // Find the matched group
		    int i = 1;
		    // The loop stops at groupCount without testing the last group. With 5 groups, when
		    // groups 1 to 4 are null, i ends at 5 and the last group is the match.
		    for (; i < matchXML.groupCount(); i++) {
		      if (matchXML.group(i) != null) {
		        break;
		      }
		    }

		    // Append back the escaped entity
		    matchXML.appendReplacement(xmlBuffer, XML_ENTITIES[i-1]);
		  }
		  matchXML.appendTail(xmlBuffer);
		                                  
	     return xmlBuffer.toString();
	}

	/**
	 * Unescapes all XML entities.<p>
	 * 
	 * For example, "&amp;lt;" becomes "&lt;"
	 */
	public static String unescapeXml(String inputXML){
		if (Strings.isNullOrEmpty(inputXML)) {
			return inputXML;
		}
		
		// Single pass: replaced text is not scanned again, so "&amp;lt;" yields "&lt;" and not
		// "<".
		Matcher matchXML = UNESCAPE_PATTERN.matcher(inputXML);
		  
		StringBuffer xmlBuffer = new StringBuffer();
		  while (matchXML.find()) {

		    // Find the matched group
		    int i = 1;
		    for (; i < matchXML.groupCount(); i++) {
		      if (matchXML.group(i) != null) {
		        break;
		      }
		    }

		    // Append back the unescaped character
		    matchXML.appendReplacement(xmlBuffer, XML_CHARS[i - 1]);
		  }
		  matchXML.appendTail(xmlBuffer);
		  
	      return xmlBuffer.toString();
	}
	
	private static String buildRegexAlternation(Object[] objects) {
		StringBuilder builder = new StringBuilder();
		
	    for (Object o : objects) {
	      if (builder.length() > 0) {
	        builder.append("|");
	      }

	      builder.append("(");
	      builder.append(o);
	      builder.append(")");
	    }
	    
	    return builder.toString();
	}
	
	public enum StringEncoding {
		
		ASCII("US-ASCII", 7), LATIN1("ISO-8859-1", 8), UCS2("ISO-10646-UCS-2", 16);
		
		private final String mEncoding;
		private final int mCharBitSize;
		
		private StringEncoding(String encoding, int charBitSize)
		{
			mEncoding = encoding;
			mCharBitSize = charBitSize;
		}
		
		public int getCharBitSize()
		{
			return mCharBitSize;
		}
		
		public String getEncoding()
		{
			return mEncoding;
		}
	}
	
	/**
	 * Tries encodings in declaration order and returns the first that can encode msg; for example,
	 * "café" fails US-ASCII and gets LATIN1. If none can, it logs and returns the last one tried,
	 * UCS2. A null msg ends the same way.
	 */
	public static StringEncoding getEncodingFor(String msg) {
		
		StringEncoding encoding = StringEncoding.ASCII;
		StringEncoding[] values = StringEncoding.values();
		int i = 0;
		
		while (!canEncode(msg, encoding)) {
			
			i++;
			
			if (i >= values.length) {
				ElvavoLog.wtf("No encoding can handle this string ?! - " + msg);
				break;
			}
			
			encoding = values[i];
		}
		
		return encoding;
	}
	
	/**
	 * Returns false for null. It also returns false when the charset name is unsupported, since
	 * the exception is logged and treated as cannot-encode.
	 */
	public static boolean canEncode(String s, StringEncoding encoding) {
		
		boolean canEncode = false;
		
		try {
			
			if (s != null) {
				canEncode =
						Charset.forName(encoding.getEncoding()).newEncoder().canEncode(s);
			}
			
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on trying encode!", e);
		}
		
		return canEncode;
	}
}

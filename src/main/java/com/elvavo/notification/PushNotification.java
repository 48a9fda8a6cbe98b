package com.elvavo.notification;

import android.os.Bundle;

import com.elvavo.ElvavoLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All state lives in the bundle. Type, message and every attribute are plain keys in the same
 * namespace.
 */
public class PushNotification {
	/**
	 * Holds the notification's type, message and attributes.
	 */
	protected Bundle bundle = new Bundle(); 
	
	/**
	 * Unknown, null and undeclared types get a plain PushNotification, so the result is never
	 * null. The cast is unchecked, so a caller expecting the wrong T gets ClassCastException at
	 * assignment.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends PushNotification> T create(String type) {
		T result = null;
		final ElvavoPushNotificationType pushType = ElvavoPushNotificationType
				.fromString(type);
		switch (pushType) {
		case IncomingCall:
			result = (T) new IncomingCallNotification();
			break;
		case IncomingCallSocial:
			result = (T) new IncomingCallSocialNotification();
			break;
		case IncomingFile:
			result = (T) new IncomingFileNotification();
			break;
		case IncomingFileSocial:
			result = (T) new IncomingFileSocialNotification();
			break;
		case IncomingMessage:
			result = (T) new IncomingMessageNotification();
			break;
		case IncomingMessageSoical:
			result = (T) new IncomingMessageSocialNotification();
			break;
		case MissedCall:
			result = (T) new MissedCallNotification();
			break;
		case MisssedCallSocial:
			result = (T) new MissedCallSocialNotification();
			break;
		case BalanceInfo:
			result = (T) new BalanceInfoNotification();
			break;
		case NewJoiner:
			result = (T) new NewJoinerNotification();
			break;
		case NewJoinerSocial:
			result = (T) new NewJoinerSocialNotification();
			break;
		case EarnCreditUpdate:
			result = (T) new EarnCreditUpdateNotification();
			break;
		case ProfileUpdate:
			result = (T) new ProfileUpdateNotification();
			break;
		case CustomMessage:
			result = (T) new CustomMessageNotification();
			break;
		case PaymentActivationCode:
			result = (T) new PaymentActivationCodeNotification();
			break;
		case SyncAddressBook:
			result = (T) new SyncAddressBookNotification();
			break;
		case GiftReceived:
			result = (T) new GiftReceivedNotification();
			break;
		case SocialGiftReceived:
			result = (T) new SocialGiftReceivedNotification();
			break;
		case GiftSent:
			result = (T) new GiftSentNotification();
			break;
		case SocialGiftSent:
			result = (T) new SocialGiftSentNotification();
			break;
		case ElvavoUpdate:
			result = (T) new ElvavoUpdateNotification();
			break;
		case SocialAlert:
			result = (T) new SocialAlertNotification();
			break;
		// These kinds have no dedicated class and share the default.
		case CreditClaimed: // fall-through
		case IncomingFriendRequest: // fall-through
		case AddFriendAccept: // fall-through
		default:
			ElvavoLog.debug("NO PREDECLARED PUSH NOTIFICATION:" + type);
			result = (T)new PushNotification();
			break;
		}
		return result;
	}
	
	/**
	 * Get type of this {@link PushNotification}.
	 *
	 * @return {@link ElvavoPushNotificationType}
	 */
	public ElvavoPushNotificationType getType() {
		// Resolved again on every call from the stored string. It is UNKNOWN when unset.
		return ElvavoPushNotificationType.fromString(bundle.getString("type"));
	}

	public String getTypeName() {
		return bundle.getString("type");
	}

	public void setType(String type) {
		bundle.putString("type", type);
	}
	
	public String getMessage() {
		return bundle.getString("message");
	}
	
	public void setMessage(String message) {
		bundle.putString("message", message);
	}
	
	/**
	 * Must use the same "attribues" key as setAttributes. Returns null if it was never set.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Map<String, String>> getAttributes() {
		return (ArrayList<Map<String, String>>) bundle.getSerializable("attribues");
	}
	
	public void setAttributes(ArrayList<Map<String,String>> attributes) {
		bundle.putSerializable("attribues", attributes);
	}

	public Bundle getBundle() {
		return bundle;
	}

	/**
	 * Set delay.
	 *
	 * @param delay delay before broadcast this {@link PushNotification}
	 */
	public void setDelay(String delay) {
		bundle.putString("com.elvavo.notification.delay", delay);
	}

	/**
	 * Put a string attribute, such as original json "name, value" pair.
	 * 
	 * @param name name of attribute
	 * @param value value of attribute
	 * @return true if it is taken care, otherwise false
	 */
	protected final boolean putAttribute(String name, String value) {
		bundle.putString(name, value);
		return true;
	}

	public String getString(String name) {
		return bundle.getString(name);
	}
	
	/**
	 * Parse json parsed by {@link com.fasterxml.jackson.databind.ObjectMapper} into {@link PushNotification}.
	 * 
	 * @param json the parsed json map with "attributes", "body" and "type"
	 * @return true if success, otherwise false
	 */
	@SuppressWarnings("unchecked")
	public boolean fromMap(Map<String, Object> json) {
		// Stores the attributes first, then body, then type, so the message and type win over
		// attributes with the same names. On failure, attributes already written stay in the
		// bundle.
		boolean result = false;
		try {
			//put attributes
			{
				List<Map<String, String>> attributes = (List<Map<String, String>>)json.get("attributes");
				try{
					// If the list is not an ArrayList, the cast failure is only logged and the
					// loop still stores each pair.
					setAttributes((ArrayList<Map<String, String>>) attributes);
				}catch(Exception e) {
					ElvavoLog.errorWithThrowable("", e.getMessage(), e);
				}
				// A missing "attributes" list throws NullPointerException here, and fromMap
				// returns false.
				for(Map<String, String> attribute : attributes) {
					String name = attribute.get("name");
					String value = attribute.get("value");
					if (!putAttribute(name, value)) {
						ElvavoLog.error("CANNOT set this attriute: name:" + name + " value:" + value + " will put as string directly");
						bundle.putString(name, value);
					}
				}
			}
			
			//message
			{
				// A non-String body or type throws ClassCastException, which is caught below and
				// gives false.
				setMessage((String) json.get("body"));
			}
			
			//type
			{
				setType((String) json.get("type"));
			}
			
			//everything is done
			result = true;
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
			ElvavoLog.error("Failed to parse json");
		}
		return result;
	}

	/**
	 * Return true if the notification type attribute of this {@link PushNotification} is "pushed".
	 *
	 * @return true if pushed, otherwise false.
	 */
	public final boolean isPushed() {
		// Reads "com.elvavo.notification.type", a key separate from "type", and compares
		// case-insensitively.
		return "pushed".equalsIgnoreCase(getString("com.elvavo.notification.type"));
	}
	
}

package com.elvavo.notification;

import android.content.Context;

import com.elvavo.ElvavoLog;

/**
 * Push notification kinds, each with a short name and a long alias. Either form identifies the
 * kind when parsing.
 */
public enum ElvavoPushNotificationType {
	NewJoiner("c.m.n.n.j", "com.elvavo.notification.new.joiner"),
	NewJoinerSocial("c.m.n.n.j.s", "com.elvavo.notification.new.joiner.social"),
	IncomingCall("c.m.n.i.c", "com.elvavo.notification.incoming.call"),
	IncomingCallSocial("c.m.n.i.s.c", "com.elvavo.notification.incoming.social.call"),
	MissedCall("c.m.n.m.c", "com.elvavo.notification.missed.call"),
	MisssedCallSocial("c.m.n.m.s.c", "com.elvavo.notification.missed.social.call"),
	IncomingMessage("c.m.n.i.m", "com.elvavo.notification.incoming.message"),
	IncomingMessageSoical("c.m.n.i.s.m", "com.elvavo.notification.incoming.social.message"),
	IncomingFile("c.m.n.i.f", "com.elvavo.notification.incoming.file"),
	IncomingFileSocial("c.m.n.i.s.f", "com.elvavo.notification.incoming.social.file"),
	BalanceInfo("c.m.n.b.i", "com.elvavo.notification.balance.info"),
	ProfileUpdate("c.m.n.p.u", "com.elvavo.notification.profile.update"),
	EarnCreditUpdate("c.m.n.p.m", "com.elvavo.notification.promotional.manualtopup"),
	PaymentActivationCode("c.m.n.p.p", "com.elvavo.notification.promotional.paymentactivationcode"),
	CustomMessage("c.m.n.c", "com.elvavo.notifications.custom"),
	SyncAddressBook("c.m.n.a.b.s.r", "com.elvavo.notification.address.book.sync.request"),
	GiftSent("c.m.n.s.g.s", "com.elvavo.notification.store.gift.sent"),
	SocialGiftSent("c.m.n.s.g.s.s", "com.elvavo.notification.store.gift.social.sent"),
	GiftReceived("c.m.n.s.g.r", "com.elvavo.notification.store.gift.received"),
	SocialGiftReceived("c.m.n.s.g.s.r", "com.elvavo.notification.store.gift.social.received"),
	CreditClaimed("c.m.n.p.v.c.c", "com.elvavo.notification.promotional.vsf.credit.claim"),
	SocialAlert("c.m.n.e.p.a", "com.elvavo.notification.external.page.alert"),
	IncomingFriendRequest("c.m.n.a.i", "com.elvavo.notification.add-friend.incoming"),
	AddFriendAccept("c.m.n.a.a", "com.elvavo.notification.add-friend.accept"),
	/**
	 * Its name "c.m.n.m" is also a prefix of MissedCall and MisssedCallSocial names, so fromString
	 * must try exact matches first.
	 */
	ElvavoUpdate ("c.m.n.m","com.elvavo.notification.mmm"),
	UNKNOWN("c.m.n.unknown", "com.elvavo.notification.unknown");
	
	
	private String type = null;
	private String alias = null;
	
	private ElvavoPushNotificationType(String type, String alias) {
		this.type = type;
		this.alias = alias;
	}
	
	public String getName() {
		return type;
	}
	
	public String getAlias() {
		return alias;
	}
	
	/**
	 * Get Broadcast Action.
	 * @param context the optional context to prepend application package to the beginning of action
	 * @return the broadcast action
	 */
	public String getBroadCastAction(Context context) {
		// With a context the action gets the package name in front, e.g. package "a.b" gives
		// "a.b.com.elvavo.notification.missed.call".
		if (context != null) {
			return context.getPackageName() + "." + alias;
		}
		else
		{
			return alias;
		}
	}
	
	/**
	 * Case-insensitive match on name or alias. A null or unmatched string gives UNKNOWN and is
	 * logged, except strings starting with ElvavoUpdate's name or alias.
	 */
	public static ElvavoPushNotificationType fromString(String s) {
		ElvavoPushNotificationType result = UNKNOWN;
		
		for(ElvavoPushNotificationType type : ElvavoPushNotificationType.values())
		{
			if(type.type.equalsIgnoreCase(s) || type.alias.equalsIgnoreCase(s) )
			{
				result = type;
				return result;
			}
		}
				
		// The prefix fallback runs only after all exact matches fail, so "c.m.n.m.c" stays
		// MissedCall while "c.m.n.m.x" becomes ElvavoUpdate.
		if(s != null && (s.startsWith(ElvavoPushNotificationType.ElvavoUpdate.type) || s.startsWith(ElvavoPushNotificationType.ElvavoUpdate.alias))) {
			result = ElvavoPushNotificationType.ElvavoUpdate;
		}else{
			ElvavoLog.error("ElvavoPushNotificationType", "No such notification:" + s);
		}
		
		return result;
	}

	/**
	 * Unlike fromString, this match is exact and case-sensitive.
	 */
	public boolean equalsByName(String s) {
		return getName().equals(s) || getAlias().equals(s);
	}

	/**
	 * Prefix match, case-sensitive; null gives false.
	 */
	public boolean startByName(String s) {
		return s != null && (s.startsWith(getName()) || s.startsWith(getAlias()));
	}

}

/*
 * Keeps the user's roster in step with the server. Queries for the native and social sources go
 * out over the connection's channel, each with a RosterQueryCallback. Server pushes arrive through
 * RosterPushListener: roster packets are handed to a RosterPushTask on ServiceExecutor, while
 * block and unblock lists are written straight to the database. The push task walks the items,
 * updating contact storage, friend requests and profiles through one ObjectContext, then saves
 * them, stores the new version and notifies listeners. Each source has an atomic flag that is set
 * when a query starts and cleared when it completes or fails, so a second query for that source is
 * refused meanwhile.
 */
package com.elvavo.roster;

import android.text.TextUtils;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.Channel;
import com.elvavo.channel.packet.ElvavoBlockIQ;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.ElvavoPacketType;
import com.elvavo.connect.ConnectionHost;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.listener.RosterListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBAddFriendRequest;
import com.elvavo.database.BlockedUserTable;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ObjectContext;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ServiceExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ElvavoRosterImpl implements ElvavoRoster {
	private final static String LOG_TAG = ElvavoRosterImpl.class.getSimpleName();
	/**
	 * No shown code assigns subscriptionMode after construction, so getSubscriptionMode returns
	 * manual.
	 */
	private final static SubscriptionMode defaultSubscriptionMode = SubscriptionMode.manual;
	/**
	 * Copy-on-write lets listeners be notified while others are added or removed. Because the
	 * references are weak, a listener that nothing else holds can be collected, and
	 * getActiveListeners then skips it.
	 */
	private final Set<WeakReference<RosterListener>> listeners = Sets.newCopyOnWriteArraySet();
	private SubscriptionMode subscriptionMode = defaultSubscriptionMode;
	/**
	 * Set by notifyQueryStarted and cleared by notifyQueryCompleted or notifyQueryFailed. refresh
	 * reads it to refuse an overlapping native query, and isLoading reports it.
	 */
	private AtomicBoolean nativeQueryOngoing = new AtomicBoolean(false);
	/**
	 * Same protocol as nativeQueryOngoing, for the social source; removeFriend checks it before
	 * sending.
	 */
	private AtomicBoolean socialQueryOngoing = new AtomicBoolean(false);
	/**
	 * Gates isSynced and decides whether social roster pushes are processed at all.
	 */
	private volatile boolean rosterEnabled = true;
	private final ConnectionHost connection;
	private final RosterPushListener rosterPushListener;
	/**
	 * RosterPushTask calls reset on this before walking a push's items and complete after them.
	 */
	private RosterStorage contactManager;

	public ElvavoRosterImpl(ConnectionHost connection) {
		this.connection = connection;
		this.rosterPushListener = new RosterPushListener();
		this.contactManager = new RosterStorage(false);

		// Seeds the stored version with "0" on first run, so refresh always sends a version and
		// RosterPushTask has a saved value to compare against.
		if (ElvavoDatabase.ContactSyncSettings.rosterVersion.getValue() == null) {
			ElvavoDatabase.ContactSyncSettings.rosterVersion.setValue("0");
		}
	}

	@Override
	public boolean isLoading() {
		// Reflects only the native query; a social query in flight does not make this true.
		return nativeQueryOngoing.get();
	}

	public RosterPushListener getPushListener() {
		return rosterPushListener;
	}

	synchronized SubscriptionMode getSubscriptionMode() {
		return subscriptionMode;
	}

	/**
	 * Returns a snapshot of the live listeners. Cleared references are skipped but not pruned
	 * here; removeRosterListener prunes them. Notifying over a copy keeps a callback that adds or
	 * removes listeners from disturbing the loop in progress.
	 */
	private Collection<RosterListener> getActiveListeners() {
		Set<RosterListener> result = Sets.newHashSet();
		for (WeakReference<RosterListener> ref : listeners) {
			RosterListener l = ref.get();

			if (l != null) {
				result.add(l);
			}
		}

		return result;
	}

	@Override
	public boolean isSynced() {
		// False when the stored social id is null or empty, even if the roster is enabled.
		return rosterEnabled && !TextUtils.isEmpty(ElvavoDatabase.FacebookSettings.facebookId.getValue());
	}

	@Override
	public void addRosterListener(RosterListener listener) {
		if (listener == null) {
			return;
		}

		// WeakReference compares by identity, so duplicates are found by comparing the referents;
		// a listener added twice is kept once.
		for (WeakReference<RosterListener> ref : listeners) {
			if (listener.equals(ref.get())) {
				return;
			}
		}
		listeners.add(new WeakReference<RosterListener>(listener));
	}

	@Override
	public void removeRosterListener(RosterListener listener) {
		if (listener == null) {
			return;
		}

		Set<WeakReference<RosterListener>> toRemove = Sets.newHashSet();

		// Cleared references seen before the match are collected as well. The loop stops at the
		// first match, so cleared ones after it stay until a later call. Removal happens after the
		// loop.
		for (WeakReference<RosterListener> ref : listeners) {
			if (ref.get() == null) {
				toRemove.add(ref);
			} else if (listener.equals(ref.get())) {
				toRemove.add(ref);
				break;
			}
		}
		for (WeakReference<RosterListener> ref : toRemove) {
			listeners.remove(ref);
		}
	}

	@Override
	public void refresh() {
		ElvavoLog.debug(LOG_TAG, "<queryRoster> Try to query native roster...");

		// A refused query produces no listener callback at all.
		if (nativeQueryOngoing.get()) {
			ElvavoLog.error(LOG_TAG, "<queryRoster> There is a roster query ongoing");
			return;
		}

		Channel channel = connection.getChannel();
		// Starts as UNKNOWN, so if send throws, the finally block still sees a non-success code,
		// reports failure and lets the exception propagate.
		int errorCode = ElvavoError.UNKNOWN.code();
		if ((channel == null) || !channel.isConnected()) {
			ElvavoLog.error(LOG_TAG, "<queryRoster> Connection is not valid, stop query roster!");
			errorCode = ElvavoError.NOT_CONNECTED_SERVER.code();
			notifyQueryFailed(ElvavoRosterSource.NATIVE, errorCode);
			return;
		}
		try {
			ElvavoLog.debug(LOG_TAG, "<queryRoster> Try to send query native roster request");
			// The flag is set and listeners are told before sending, so a callback that arrives
			// quickly can clear it.
			notifyQueryStarted(ElvavoRosterSource.NATIVE);
			RosterQuery query = new RosterQuery();
			// Sends the stored version, "0" on first run.
			query.setVersion(ElvavoDatabase.ContactSyncSettings.rosterVersion.getValue());
			errorCode = channel.send(query, new RosterQueryCallback(ElvavoRosterSource.NATIVE,
					query));
		} finally {
			// Any code other than NO_ERROR clears the native flag and reports that code, including
			// UNKNOWN left by an exception from send.
			if (errorCode != ElvavoError.NO_ERROR.code()) {
				notifyQueryFailed(ElvavoRosterSource.NATIVE, errorCode);
			}
		}

	}

	@Override
	public void removeFriend(String source) {
		try {
			ElvavoLog.debug(LOG_TAG, "<querySocialRoster> Try to start query social roster type: "
					+ source);
			if (socialQueryOngoing.get()) {
				ElvavoLog.error(LOG_TAG, "<querySocialRoster> There is a roster query ongoing");
				return;
			}
			sendSocialRosterQuery(connection.getChannel(), source);

		} catch (Exception e) {
			ElvavoLog.errorWithThrowable(LOG_TAG, "Failed to query social roster", e);
		}
	}

	/**
	 * Synchronized, so social sends from different threads run one at a time.
	 */
	private synchronized int sendSocialRosterQuery(Channel channel, String source) {
		int errorCode = ElvavoError.UNKNOWN.code();
		if ((channel != null) && channel.isConnected()) {
			// With no stored social id the query fails with ILLEGAL_STATE before anything is sent.
			if (Strings.isNullOrEmpty(ElvavoDatabase.FacebookSettings.facebookId.getValue())) {
				ElvavoLog.error(LOG_TAG, "<querySocialRoster> No social id to start social roster");
				errorCode = ElvavoError.ILLEGAL_STATE.code();
				notifyQueryFailed(ElvavoRosterSource.SOCIAL, errorCode);
				return errorCode;
			}
			try {
				notifyQueryStarted(ElvavoRosterSource.SOCIAL);
				// Matching is case-insensitive through lowercasing. Any source other than
				// "facebook" is still sent, but with no social fields set.
				String socialType = source.toLowerCase();
				RosterQuery query = new SocialRosterQuery();
				if ("facebook".equals(socialType)) {
					query.socialNetwork = SocialNetworkType.FACEBOOK;
					query.socialId = ElvavoDatabase.FacebookSettings.facebookId.getValue();
					query.setOffset(1000);
					query.setMaxResults(1);
					query.socialUserType = SocialUserType.APPLICATION_USER;
				}
				// channel.send returns NO_ERROR when the packet went out; any other code triggers
				// the finally branch.
				errorCode = channel.send(query, new RosterQueryCallback(ElvavoRosterSource.SOCIAL,
						query));
			} finally {
				if (errorCode != ElvavoError.NO_ERROR.code()) {
					notifyQueryFailed(ElvavoRosterSource.SOCIAL, errorCode);
				}
			}
		} else {
			ElvavoLog.error(LOG_TAG, "<querySocialRoster> Connection is not valid, stop social roster query!");
			errorCode = ElvavoError.NOT_CONNECTED_SERVER.code();
			notifyQueryFailed(ElvavoRosterSource.SOCIAL, errorCode);
		}

		return errorCode;
	}

	/**
	 * The start of a query is delivered to listeners through onRosterLoaded.
	 */
	private void notifyQueryStarted(ElvavoRosterSource source) {
		if (source == ElvavoRosterSource.NATIVE) {
			nativeQueryOngoing.set(true);
		} else if (source == ElvavoRosterSource.SOCIAL) {
			socialQueryOngoing.set(true);
		}

		for (RosterListener listener : getActiveListeners()) {
			listener.onRosterLoaded(source);
		}
	}

	/**
	 * A failure is delivered through onRosterChanged, with the error code.
	 */
	private void notifyQueryFailed(ElvavoRosterSource source, int errorCode) {
		if (source == ElvavoRosterSource.NATIVE) {
			nativeQueryOngoing.set(false);
		} else if (source == ElvavoRosterSource.SOCIAL) {
			socialQueryOngoing.set(false);
		}

		for (RosterListener listener : getActiveListeners()) {
			listener.onRosterChanged(source, errorCode);
		}
	}

	/**
	 * Completion is delivered through onRosterEntryChanged with the new and previous versions;
	 * RosterPushTask passes a null new version when a versionless push changed data.
	 */
	private void notifyQueryCompleted(ElvavoRosterSource source, String version,
	                                  String originalVersion) {
		if (source == ElvavoRosterSource.NATIVE) {
			nativeQueryOngoing.set(false);
		} else if (source == ElvavoRosterSource.SOCIAL) {
			socialQueryOngoing.set(false);
		}

		for (RosterListener listener : getActiveListeners()) {
			listener.onRosterEntryChanged(source, version, originalVersion);
		}
	}

	/**
	 * Notifies the listeners whether friend requests were accepted or declined.
	 */
	private void notifyFriendRequests(List<String> declinedIncomings,
	                                  List<String> declinedOutgoings, List<String> acceptedIncomings,
	                                  List<String> acceptedOutgoings) {

		// Declined incomings
		for (String jid : declinedIncomings) {
			// Each jid gets one callback per listener. The groups fire in this order: declined
			// incoming, declined outgoing, accepted incoming, accepted outgoing.
			for (RosterListener listener : getActiveListeners()) {
				listener.onFriendRequest(jid, AddFriendRequestDirection.Incoming, false);
			}
		}

		// Declined outgoings
		for (String jid : declinedOutgoings) {
			for (RosterListener listener : getActiveListeners()) {
				listener.onFriendRequest(jid, AddFriendRequestDirection.Outgoing, false);
			}
		}

		// Accepted incomings
		for (String jid : acceptedIncomings) {
			for (RosterListener listener : getActiveListeners()) {
				listener.onFriendRequest(jid, AddFriendRequestDirection.Incoming, true);
			}
		}

		// Accepted outgoings
		for (String jid : acceptedOutgoings) {
			for (RosterListener listener : getActiveListeners()) {
				listener.onFriendRequest(jid, AddFriendRequestDirection.Outgoing, true);
			}
		}

	}

	/**
	 * Roster packets are queued to ServiceExecutor so their database work runs off this callback;
	 * block packets are handled inline, and any other packet type is ignored.
	 */
	public class RosterPushListener implements org.jivesoftware.smack.PacketListener {
		private RosterPushListener() {
		}

		@Override
		public void processPacket(org.jivesoftware.smack.packet.Packet packet) {
			if (packet instanceof RosterQuery) {
				RosterQuery query = (RosterQuery) packet;
				ServiceExecutor.submit(new RosterPushTask(query));
			} else if (packet instanceof ElvavoBlockIQ) {
				ElvavoBlockIQ blockIQ = (ElvavoBlockIQ) packet;
				switch (blockIQ.getBlockType()) {
				case unblock:
					for (String jid : blockIQ.getJids()) {
						DatabaseObjectFactory.BlockedUserDao.deleteBlockedUser(jid);
					}
					break;
				// A blocklist marks the blocked list as synced, then stores its users exactly as a
				// block does.
				case blocklist:
					ElvavoDatabase.UserSettings.blockedSynced.setValue(true);
					// falls through: the listed users are stored like a block
				case block:
					ObjectContext context = new ObjectContext();
					for (String jid : blockIQ.getJids()) {
						BlockedUserTable blockedUser = DatabaseObjectFactory.newBlockedUser();
						blockedUser.setJid(jid);
						context.cacheObject(blockedUser);
					}

					// All blocked rows from one packet are saved together.
					context.saveAll();

					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Adds the contact into the roster storage.
	 */
	private boolean applyContactItem(final ElvavoRosterItem item, String savedVersion,
	                                 String newVersion, final ObjectContext context) {
		// An item for the current user is refused. Otherwise a non-null newVersion replaces
		// savedVersion, so each entry is stored with this push's version; social items go to the
		// social store.
		if (TextUtils.equals(ElvavoDatabase.UserSettings.currentUser.getValue(), item.jid)) {
			ElvavoLog.error(LOG_TAG, "Cannot add user himself as his contact!");
			return false;
		} else if (newVersion != null) {
			savedVersion = newVersion;
		}

		if (ElvavoRosterSource.SOCIAL.equals(item.source)) {
			contactManager.addSocialEntry(item, savedVersion, context);
		} else {
			contactManager.addEntry(item, savedVersion, context);
		}

		return true;
	}

	private class RosterQueryCallback implements ElvavoIQCallback {
		private final ElvavoRosterSource source;
		private final RosterQuery query;

		private RosterQueryCallback(ElvavoRosterSource source, RosterQuery query) {
			this.source = source;
			this.query = query;
		}

		@Override
		public void onSuccess(String packetId, ElvavoIQ packet) {
			// A reply that is itself a RosterQuery does nothing here, so the in-flight flag stays
			// set until notifyQueryCompleted or notifyQueryFailed is called, as RosterPushTask
			// does. Any other reply completes with the sent version as both old and new.
			if (!(packet instanceof RosterQuery)) {
				notifyQueryCompleted(source, query.version, query.version);
			}
		}

		@Override
		public void onError(ElvavoIQ packet) {
			// Without a packet error, the failure is reported as UNKNOWN.
			int errorCode = ElvavoError.UNKNOWN.code();

			ElvavoPacketError error = packet.getPacketError();
			if (error != null) {
				errorCode = error.getCode();

				// For these two codes, social contacts are deleted and the social settings cleared
				// before failure is reported.
				if (ElvavoError.FACEBOOK_APPLICATION_DENIED.code() == errorCode
				    || ElvavoError.UNKNOWN_SOCIAL_IDENTITY.code() == errorCode) {
					DatabaseObjectFactory.SocialContactDao.deleteSocialContacts();
					ElvavoDatabase.FacebookSettings.clearFacebookSettings();
				}
			}
			notifyQueryFailed(source, errorCode);
		}
	}

	private class RosterPushTask implements Runnable {
		private final RosterQuery query;

		private RosterPushTask(RosterQuery query) {
			this.query = query;
		}

		@Override
		public void run() {
			ElvavoLog.debug(LOG_TAG, "ProcessRosterPushTask run...");

			ElvavoPacketType type = query.getPacketType();
			ElvavoRosterSource source;
			String savedVersion = ElvavoDatabase.ContactSyncSettings.rosterVersion.getValue();
			String newVersion;

			// A social push carries no version. If the roster is disabled, it completes with the
			// saved version on both sides and changes nothing.
			if ("social".equalsIgnoreCase(query.getSource())) {
				source = ElvavoRosterSource.SOCIAL;
				newVersion = null;

				if (!rosterEnabled) {
					ElvavoLog.info(LOG_TAG, "Social Roster is disabled. Ignore this packet");

					notifyQueryCompleted(source, savedVersion, savedVersion);
					return;
				}
			} else {
				source = ElvavoRosterSource.NATIVE;
				// A native push without a version is processed only if it is a SET. With a version
				// equal to the stored one it is skipped. For example, saved "12" and pushed "12"
				// gives completed("12", "12") and a return, while pushed "13" goes on to be
				// applied.
				newVersion = query.getVersion();
				if (TextUtils.isEmpty(newVersion)) {
					if (!ElvavoPacketType.SET.equals(type)) {
						ElvavoLog.info(LOG_TAG, "Ignore this packet");
						notifyQueryCompleted(source, savedVersion, savedVersion);
						return;
					} else {
						ElvavoLog.info(LOG_TAG, "Add friend packet or profile update.");
					}
				} else if (newVersion.equals(savedVersion)) {
					ElvavoLog.info(LOG_TAG, "Roster Version is the same:" + newVersion);
					notifyQueryCompleted(source, savedVersion, savedVersion);
					return;
				}
			}

			// A RESULT replaces the whole list: a native one with a version first deletes the
			// stored users, and a social one first deletes the social contacts.
			if (ElvavoPacketType.RESULT.equals(type)) {
				if ("native".equalsIgnoreCase(query.source)) {
					if (newVersion != null) {
						DatabaseObjectFactory.ElvavoUserDao.deleteElvavoUsers();
					}
				} else if ("social".equalsIgnoreCase(query.source)) {
					DatabaseObjectFactory.SocialContactDao.deleteSocialContacts();
				}
			}

			ElvavoLog.debug(LOG_TAG, "Roster New Version: " + newVersion);
			ElvavoLog.debug(LOG_TAG, "Roster Saved Version: " + savedVersion);

			List<String> declinedIncomings = new ArrayList<String>();
			List<String> declinedOutgoings = new ArrayList<String>();
			List<String> acceptedIncomings = new ArrayList<String>();
			List<String> acceptedOutgoings = new ArrayList<String>();

			String currentUser = ElvavoDatabase.UserSettings.currentUser.getValue();

			boolean rosterUpdated = false;
			ObjectContext context =
			        new ObjectContext();

			contactManager.reset();

			for (ElvavoRosterItem item : query.getItems()) {
				// If this push belongs to current user, restore the status
				if (TextUtils.equals(currentUser, item.jid)) {
					ElvavoLog.debug(LOG_TAG, "Restored user status from roster push");
					ElvavoDatabase.UserSettings.status.setValue(item.alias);
				}

				if (item.subscription != null) {
					switch (item.subscription) {
						// Mutual subscription: suggestions for this jid are dropped, pending
						// requests in either direction are deleted and reported as accepted, and
						// the contact is stored.
						case both:
							ElvavoLog.debug(LOG_TAG, "subscription:both, jid = " + item.jid);
							if (item.jid != null) {
								DatabaseObjectFactory.SuggestedProfileDao
								        .deleteSuggestedProfiles(item.jid);

								int outgoing = DatabaseObjectFactory.AddFriendRequestDao
								        .deleteAddFriendRequestsByJid(item.jid,
								                ElvavoRoster.AddFriendRequestDirection.Outgoing);
								if (outgoing > 0) {
									ElvavoLog.debug(LOG_TAG, "Accepted outgoing add friend request");
									acceptedOutgoings.add(item.jid);
								}
								int incoming = DatabaseObjectFactory.AddFriendRequestDao
								        .deleteAddFriendRequestsByJid(item.jid,
								                ElvavoRoster.AddFriendRequestDirection.Incoming);
								if (incoming > 0) {
									ElvavoLog.debug(LOG_TAG, "Accepted incoming add friend request");
									acceptedIncomings.add(item.jid);
								}
							}

							if (applyContactItem(item, savedVersion, newVersion, context)) {
								rosterUpdated = true;
							}
							break;

						// A one-way subscription from the other side removes the contact instead
						// of storing it.
						case from:
							ElvavoLog.debug(LOG_TAG, "subscription:from, jid = " + item.jid);

							int contactUpdated = contactManager.removeEntry(item);
							if (contactUpdated > 0) {
								ElvavoLog.debug(LOG_TAG, "Contact removed");
								rosterUpdated = true;

							}

							break;

						case to:
							ElvavoLog.debug(LOG_TAG, "subscription:to, jid = " + item.jid);

							if (applyContactItem(item, savedVersion, newVersion, context)) {
								rosterUpdated = true;
							}
							break;

						case none:
							ElvavoLog.debug(LOG_TAG, "subscription:none, jid = " + item.jid);

							// An avatarUrl of "subscribe" marks a new request, recorded with the
							// Outgoing direction and saved with the context.
							if (TextUtils.equals(item.avatarUrl, "subscribe")) {
								ElvavoLog.debug(LOG_TAG, "Received new add friend request");
								if (item.jid != null) {
									DBAddFriendRequest bafr =
									        DatabaseObjectFactory.newAddFriendRequest();

									bafr.setJid(item.jid);
									bafr.setDirection(ElvavoRoster.AddFriendRequestDirection.Outgoing);
									bafr.setCreationDate(new Date());
									context.cacheObject(bafr);
								}
							} else {
								// Otherwise any pending request in either direction is deleted and
								// reported as declined, and the contact is removed.
								if (item.jid != null) {
									int outgoing =
									        DatabaseObjectFactory.AddFriendRequestDao
									                .deleteAddFriendRequestsByJid(item.jid,
									                        AddFriendRequestDirection.Outgoing);

									if (outgoing > 0) {
										ElvavoLog.debug(LOG_TAG,
										        "Declined outgoing add friend request");
										declinedOutgoings.add(item.jid);
									}

									int incoming =
									        DatabaseObjectFactory.AddFriendRequestDao
									                .deleteAddFriendRequestsByJid(item.jid,
									                        AddFriendRequestDirection.Incoming);

									if (incoming > 0) {
										ElvavoLog.debug(LOG_TAG,
										        "Declined incoming add friend request");
										declinedIncomings.add(item.jid);
									}
								}

								// declined
								int jidRemoved = contactManager.removeEntry(item);
								if (jidRemoved > 0) {
									ElvavoLog.debug(LOG_TAG, jidRemoved + " contact(s) removed");
									rosterUpdated = true;
								}
							}
							break;
						default:
							break;
					}
				}

				// A profile counts as an update even when nothing else changed. Without a
				// subscription it is saved under the packet sender, with false as the last
				// argument; with one it is saved under the item's jid, with the status taken from
				// the alias and true as the last argument.
				if (item.extension != null) {
					UserProfile profile = item.extension.getProfile();
					if (profile != null) {
						rosterUpdated = true;

						if (item.subscription == null) {
							ElvavoLog.debug(LOG_TAG, "New profile roster push");

							DatabaseObjectFactory.UserProfileDao.saveUserProfile(query.getFrom(), profile, context,
							        item.note, false);
						} else {
							ElvavoLog.debug(LOG_TAG, "New contact's profile");

							profile.setStatus(item.alias);
							DatabaseObjectFactory.UserProfileDao.saveUserProfile(item.jid, profile, context, item.note,
							        true);
						}
					}
				}

			}

			// Pairs with the reset call made before the loop.
			contactManager.complete();

			// Saves the contacts, requests and profiles cached during the loop in one pass,
			// replacing existing rows, before the version or sync time is written.
			context.saveAllReplacing(true);

			// A native push stores its new version; a social push stores the sync time in
			// milliseconds. An IllegalArgumentException from the setter is logged and notification
			// still follows.
			try {
				if (source == ElvavoRosterSource.NATIVE) {
					if (newVersion != null) {
						ElvavoDatabase.ContactSyncSettings.rosterVersion.setValue(newVersion);
					} else {
						ElvavoLog.error(LOG_TAG, "Native roster without newVersionCode!!!");
					}
				} else {
					ElvavoDatabase.FacebookSettings.facebookSyncTime.setValue(System
					        .currentTimeMillis());
				}
			} catch (IllegalArgumentException e) {
				ElvavoLog.errorWithThrowable(LOG_TAG, "Failed to set new roster version", e);
			}

			// A versionless push that changed data reports (null, saved); one that changed nothing
			// reports (saved, saved). A versioned push reports both versions, e.g. saved "12" and
			// new "13" gives ("13", "12").
			if (newVersion == null) {
				if (rosterUpdated) {
					notifyQueryCompleted(source, null, savedVersion);
				} else {
					notifyQueryCompleted(source, savedVersion, savedVersion);
				}
			} else {
				notifyQueryCompleted(source, newVersion, savedVersion);
			}

			// Friend request outcomes are announced after completion, once the push's data has
			// been saved.
			notifyFriendRequests(declinedIncomings, declinedOutgoings, acceptedIncomings,
			        acceptedOutgoings);
		}
	}

	public enum SubscriptionMode {
		accept_all, reject_all, manual,
	}
}

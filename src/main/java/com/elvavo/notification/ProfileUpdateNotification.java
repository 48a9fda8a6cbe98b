/*
 * A profile-update notification that is either filled by fromMap or built locally from a
 * collection of attributes.
 */
package com.elvavo.notification;

import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.dto.MUMSAttribute;

import java.util.Collection;

/**
 * Created for the ProfileUpdate type. The keys are taken from ElvavoDatabase settings.
 */
public class ProfileUpdateNotification extends PushNotification {
	/**
	 * These setting key names are looked up once, when the class loads.
	 */
	private static final String profileKeyA = ElvavoDatabase.ServerSettings.mumsConnectionAbsence.getKey();
	private static final String profileKeyB = ElvavoDatabase.ServerSettings.voipEnabled.getKey();
	private static final String profileKeyC = ElvavoDatabase.ServerSettings.imEnabled.getKey();
	private static final String profileKeyD = ElvavoDatabase.ServerSettings.groupParticipantMax.getKey();
	private static final String profileKeyE = ElvavoDatabase.ServerSettings.offlineMessageBatchSize.getKey();
	private static final String profileKeyF = ElvavoDatabase.CreditSettings.preapaidUserType.getKey();
	private static final String profileKeyG = ElvavoDatabase.ServerSettings.voipDomainName.getKey();
	
	public ProfileUpdateNotification() {
		super();
	}

	/**
	 * Sets the ProfileUpdate alias as the type, so getType resolves to ProfileUpdate. It then
	 * copies each attribute's name and value into the bundle as strings.
	 */
	public ProfileUpdateNotification(Collection<MUMSAttribute> attributes) {
		setType(ElvavoPushNotificationType.ProfileUpdate.getAlias());
		setMessage("paid_maaiitest");
		// A null collection throws NullPointerException here. A repeated name overwrites the
		// earlier value.
		for (MUMSAttribute attribute : attributes) {
			bundle.putString(attribute.getName(), attribute.getValue());
		}
	}
}

/*
 * Lists every app table and derives from each constant its SQL name, content URIs and UriMatcher
 * codes. The table name is the constant name, and the codes come from the ordinal: twice the
 * ordinal for the table path, plus one for a row path. fromCode and isContentDirType invert that
 * scheme for ElvavoContentProvider.
 */
package com.elvavo.database;

import android.content.ContentUris;
import android.net.Uri;

import com.elvavo.ElvavoLog;

import java.util.Set;

/**
 * Constant order fixes every code, so inserting or reordering constants shifts the codes of those
 * after it, while adding at the end leaves existing codes unchanged; renaming a constant renames
 * its table.
 */
public enum ElvavoTable {
	Attribute,
	ChatMessage,
	ChatParticipant,
	ChatRoom,
	Country,
	ElvavoUser,
	NativeContact,
	Relationship,
	Setting,
    SocialContact,
    SocialContactView,
	SocialNetwork,
    SocialAlert,
    UserProfile,
    ElvavoUserView,
    ElvavoRateTable,
    MediaItem,
    BlockedUser,
    YouTubeHistory,
    YouKuHistory,
    iTunesHistory,
    SuggestedProfile,
    StoreTransaction,
    StoreTransactionCategory,
    StoreTransactionView,
    StoreItemPackage,
    StoreItemAsset,
    StorePackageAssetRelationship,
    StorePackageAssetView,
    BroadcastMessage,
    BroadcastOwningMessageRelationship,
    BroadcastRecipientRelationship,
    SmsMessage,
    Call,
    CallHistory,
    CallView,
    ElvavoCallHistoryColumn,
    AdditionalIdentity,
    ShatelRateTable,
    ShatelChargingRate,
    ShatelChargingRateInfo,
    ShatelExchangeRate,
    ShatelExchangeRateInfo,
    ProcessingPurchaseTask,
    ChatParticipantView,
    ChatMessageView,
    ChatRoomView,
    AddFriendRequest;
	
	/** Added to from any thread (a new ConnectionManager adds its own) while ObjectBroadcaster iterates it. */
	protected final Set<ObjectContext.ObjectListener> mListeners = new java.util.concurrent.CopyOnWriteArraySet<ObjectContext.ObjectListener>();
	
	private ElvavoTable() {
	}

    public Uri getContentUri() {
        return Uri.parse("content://com.elvavo.database.maaiicontentprovider/" + getTableName());
    }

    public Uri getContentUriForID(long id) {
        return ContentUris.withAppendedId(getContentUri(), id);
    }

	public String getTableName() {
		return name();
	}
	
	public String getPathForId() {
        return getTableName() + "/#";
    }

    public int getCodeForId() {
        return ordinal() * 2 + 1;
    }
	    
	public String getPath() {
		return getTableName();
	}
	
	public int getCode() {
		return ordinal() * 2;
	}

    public String getContentType(){
        // Adds an "s" to the path, giving for example "vnd.android.cursor.dir/ChatRooms" for
        // ChatRoom.
        return "vnd.android.cursor.dir/" + getPath() + "s";
    }

    public String getContentItemType() {
        return "vnd.android.cursor.item/" + getPath();
    }
			
	public static ElvavoTable fromCode(int code) {
		// Halving undoes both code forms: 6 and 7 both give ordinal 3, ChatRoom, and a code past
		// the last table throws.
		int value = code / 2;
		if (value < 0 || value >= ElvavoTable.values().length) {
			ElvavoLog.debug("ElvavoTable", "THIS CODE IS NOT SUPPORT:" + code);
			throw new IllegalArgumentException("Unkown code:" + code);
		} else {
			return ElvavoTable.values()[value];
		}
	}

    public static boolean isContentDirType(int code){
        return (code % 2 == 0);
    }

}

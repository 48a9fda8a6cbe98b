package com.elvavo.connect;

import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;

import java.util.Collection;

/**
 * Each search returns an int and passes its result to the supplied ElvavoIQCallback.
 */
public interface UserSearchHandler
{
	public int searchUsersByAttribute(MUSSFindSingleUserRequest.SearchAttributeType type, String value, ElvavoIQCallback callback);

	public int searchUsersByPreference(Collection<MUMSPreferenceAttribute> prefList, ElvavoIQCallback callback);

	public int searchUsers(ElvavoIQCallback callback);
}

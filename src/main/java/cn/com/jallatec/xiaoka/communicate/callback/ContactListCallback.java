/*
 * Callback interface whose one method is handed a list of native M800 contacts.
 */
package cn.com.jallatec.xiaoka.communicate.callback;

import com.m800.sdk.contact.IM800NativeContact;

import java.util.List;

public interface ContactListCallback {
    void onContactsLoaded(List<IM800NativeContact> contacts);
}

/*
 * Callback for receiving contact lists: one method takes SDK contacts, the other takes native
 * contacts.
 */
package cn.com.jallatec.xiaoka.communicate.listener;

import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.IM800NativeContact;

import java.util.List;

public interface FragmentListener {
    void fragmentListener(List<IM800Contact> iContactList);
    void fragmentNativeListener(List<IM800NativeContact> iContactList);
}

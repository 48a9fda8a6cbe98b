/*
 * Parses XMPP roster query IQs, and bare profile IQs, into a RosterQuery that holds
 * ElvavoRosterItem objects. register installs one shared instance for both the jabber:iq:roster
 * query element and the urn:elvavo:user:profile profile element. parseIQ walks the pull parser
 * event by event and hands each item start tag to parseRosterItem. parseRosterItem reads events up
 * to the matching item end tag and returns with the parser resting on that tag, so parseIQ's own
 * next() moves past it. Query-level attributes (social network, social id, source) are copied onto
 * each item after it is parsed, so they apply only if the query start tag comes before its items.
 */
package com.elvavo.channel.provider;

import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.extension.UserProfileExtension;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;
import com.elvavo.roster.ElvavoRosterItem;
import com.elvavo.roster.ElvavoRosterSource;
import com.elvavo.roster.RosterQuery;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ElvavoRosterProvider implements org.jivesoftware.smack.provider.IQProvider {
    private static final String TAG = ElvavoRosterProvider.class.getSimpleName();
    /**
     * Created lazily by getInstance and shared by both registrations made in register.
     */
    private static ElvavoRosterProvider instance;

    public static void register() {
        // Both element and namespace pairs map to the same instance, so parseIQ tells a roster
        // query from a bare profile only by the elements it meets.
        org.jivesoftware.smack.provider.ProviderManager.addIQProvider("query", "jabber:iq:roster", ElvavoRosterProvider.getInstance());
        org.jivesoftware.smack.provider.ProviderManager.addIQProvider("profile", "urn:elvavo:user:profile", ElvavoRosterProvider.getInstance());
    }

    public static ElvavoRosterProvider getInstance() {
        if (instance == null) {
            instance = new ElvavoRosterProvider();
        }
        return instance;
    }

    /**
     * Expects the parser on an item start tag, or before one, and loops until the item end tag or
     * the end of the document. It leaves the parser on that end tag without advancing. It returns
     * null if no item start tag was seen, and child elements are handled only after an item
     * exists.
     */
    public ElvavoRosterItem parseRosterItem(XmlPullParser parser) throws IOException, XmlPullParserException {
        ElvavoRosterItem item = null;
        boolean done = false;
        while (!done) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String elementName = parser.getName();

                if (elementName.equals("item")) {
                    item = new ElvavoRosterItem();
                    // The jid attribute fills item.jid and the name attribute fills item.nickname.
                    String name = parser.getAttributeValue("", "jid");
                    String status = parser.getAttributeValue("", "name");
                    String source = parser.getAttributeValue("", "source");
                    item.jid = name;
                    item.nickname = status;
                    // An unknown source value is logged and item.source stays unset, so one bad
                    // attribute does not abort the whole roster parse.
                    if (source != null) {
                        try {
                            item.source = ElvavoRosterSource.valueOf(source.toUpperCase(Locale.ROOT));
                        } catch (IllegalArgumentException ex) {
                            ElvavoLog.errorWithThrowable(TAG, "Failed to get source", ex);
                        }
                    }
                    item.ask = parser.getAttributeValue("", "ask");
                    String subscription = parser.getAttributeValue("", "subscription");
                    // A missing subscription defaults to "none"; the value goes to valueOf
                    // unchanged, so it must match a Subscription constant name exactly, including
                    // case.
                    if (subscription == null) {
                        subscription = "none";
                    }
                    item.subscription = ElvavoRosterItem.Subscription.valueOf(subscription);

                    String verified = parser.getAttributeValue("", "verified");
                    // When the attribute is absent, verified keeps the item's default;
                    // parseBoolean gives true only for "true" in any case, and false for any other
                    // text.
                    if (verified != null) {
                        item.verified = Boolean.parseBoolean(verified);
                    }

                    String type = parser.getAttributeValue("", "type");
                    // Unlike source, the type value is not upper-cased, so it must match a
                    // SocialUserType constant name exactly.
                    if (type != null) {
                        item.userType = SocialUserType.valueOf(type);
                    }

                    String order = parser.getAttributeValue("", "order");
                    item.order = order;
                }

                if (item != null) {
                    // Contact children are recognised by the XML element names of the three
                    // contact types; parseContact reads the element, and a null result is skipped.
                    if (ElvavoRosterItem.RosterContact.ContactType.ElvavoContactType.getXmlElementName().equals(elementName)
                            || ElvavoRosterItem.RosterContact.ContactType.NativeContactType.getXmlElementName().equals(elementName)
                            || ElvavoRosterItem.RosterContact.ContactType.SocialContactType.getXmlElementName().equals(elementName)) {

                        ElvavoRosterItem.RosterContact contact = ElvavoRosterItem.RosterContact.parseContact(parser);

                        if (contact != null) {
                            if (contact instanceof ElvavoRosterItem.ElvavoContact) {
                                // A Elvavo contact is kept only when it would be the first contact.
                                // So at most one is stored, and never next to an earlier native or
                                // social contact.
                                if (item.contacts.size() == 0) {
                                    item.contacts.add(contact);
                                }
                            } else if (contact instanceof ElvavoRosterItem.NativeContact) {
                                // Drop the Elvavo contacts collected so far
                                if (item.contacts.size() > 0) {
                                    // Matching contacts are gathered into a separate set first and
                                    // removed afterwards, instead of being removed during the loop
                                    // over item.contacts.
                                    Collection<ElvavoRosterItem.ElvavoContact> droppedItems = Sets.newHashSet();
                                    for (ElvavoRosterItem.RosterContact ctn : item.contacts) {
                                        if (ctn instanceof ElvavoRosterItem.ElvavoContact) {
                                            droppedItems.add((ElvavoRosterItem.ElvavoContact) ctn);
                                        }
                                    }
                                    if (droppedItems.size() > 0) {
                                        ElvavoLog.debug(TAG, item.jid + " - dropped RosterElvavoContact: " + droppedItems.size());
                                        item.contacts.removeAll(droppedItems);
                                    }
                                }
                                // Example: if Elvavo contact E came first and native contact N
                                // follows, E is removed and N added, leaving [N]; any later Elvavo
                                // contact is then refused by the size check above.
                                item.contacts.add(contact);
                            } else {
                                // Social contacts are always appended, with no check for
                                // duplicates.
                                item.contacts.add(contact);
                            }
                        }
                    } else if (elementName.equals("isAdditional")) {
                        // nextText leaves the parser on the isAdditional end tag, so the end-tag
                        // check below sees that tag and not the item end tag.
                        String text = parser.nextText();
                        if (text != null) {
                            item.additional = Boolean.parseBoolean(text);
                        }
                    } else if (elementName.equals("group")) {
                        // Append multiple group elements into one roster entry.
                        String groupName = parser.nextText();
                        // Group names that are empty or only whitespace are skipped.
                        if (groupName != null && groupName.trim().length() > 0) {
                            item.addGroup(groupName);
                        }
                    } else if (elementName.equalsIgnoreCase("status")) {
                        String status = parser.nextText();
                        if (status != null && status.trim().length() > 0) {
                            item.status = status;
                        }
                    } else if (elementName.equals("profile")) {
                        UserProfileExtension profile = UserProfileExtension.parse(parser);
                        // A later profile element replaces an earlier one on the same item.
                        item.extension = profile;
                    }
                }
            }

            // The event type is read again because nextText, parseContact or the profile parser
            // may have moved the parser onto an end tag.
            int eventType = parser.getEventType();
            if (eventType == XmlPullParser.END_TAG) {
                // Only the item end tag stops the loop; end tags of children such as group just
                // move parsing on.
                if (parser.getName().equals("item")) {
                    done = true;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                done = true;
            }

            // Not advancing once done leaves the parser on the item end tag, which parseIQ relies
            // on.
            if (!done) {
                // Go to next entry.
                parser.next();
            }
        }
        return item;
    }

    @Override
    public org.jivesoftware.smack.packet.IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
        RosterQuery query = new RosterQuery();
        boolean done = false;
        ElvavoRosterItem item = null;

        while (!done) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                if (elementName.equals("query")) {
                    String version = parser.getAttributeValue(null, "ver");
                    String source = parser.getAttributeValue(null, "source");
                    // A missing extendedDetails attribute gives false, because parseBoolean(null)
                    // returns false.
                    boolean includeProfile = Boolean.parseBoolean(parser.getAttributeValue(null, "extendedDetails"));
                    String socialType = parser.getAttributeValue(null, "socialType");
                    if (socialType != null) {
                        // socialType is upper-cased before the lookup, so "facebook" is looked up
                        // as "FACEBOOK".
                        query.socialNetwork = SocialNetworkType.valueOf(socialType.toUpperCase(Locale.ROOT));
                    }
                    query.socialId = parser.getAttributeValue(null, "socialId");

                    query.setVersion(version);
                    query.setSource(source);
                    query.setExtendedDetails(includeProfile);
                } else if (elementName.equals("item")) {
                    // Each item receives the query's social network and id, and a source on the
                    // query replaces any source that the item tag itself gave.
                    item = parseRosterItem(parser);
                    item.socialNetwork = query.socialNetwork;
                    item.socialId = query.socialId;

                    // save source of roster to roster item
                    if (query.source != null) {
                        item.source = ElvavoRosterSource.valueOf(query.source.toUpperCase(Locale.ROOT));
                    }

                    query.addItem(item);
                } else if (elementName.equals("set")) {
                    // Only the first child of the set element is read, and only when it is count;
                    // nextTag moves the parser onto that child.
                    ElvavoRosterItem.ResultSetRequest rsmReq = new ElvavoRosterItem.ResultSetRequest();
                    parser.nextTag();
                    if ("count".equalsIgnoreCase(parser.getName())) {
                        rsmReq.setCount(Integer.parseInt(parser.nextText()));
                    }
                } else if (elementName.equals("profile") && item == null) {
                    item = new ElvavoRosterItem();
                    UserProfileExtension profile = UserProfileExtension.parse(parser);
                    item.extension = profile;
                    query.addItem(item);
                    query.setVersion(null);
                }
            }

            int eventType = parser.getEventType();
            if (eventType == XmlPullParser.END_TAG) {
                String name = parser.getName();
                // Closing on profile as well as query ends a bare profile IQ once its profile
                // element is done.
                if (name.equals("query") || name.equals("profile")) {
                    // Reached the close of query XML tag.
                    // Exit the XML parsing loop.
                    done = true;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                done = true;
            }
            if (!done) {
                // Go to next element.
                parser.next();
            }
        }

        return query;
    }
}

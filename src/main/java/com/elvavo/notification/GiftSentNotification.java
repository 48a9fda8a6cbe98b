/*
 * Marks a sent gift; all of its behavior comes from GiftNotification.
 */
package com.elvavo.notification;

public class GiftSentNotification extends GiftNotification {
}

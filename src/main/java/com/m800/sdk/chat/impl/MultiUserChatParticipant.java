/*
 * Member of a multi-user chat room, built from a stored participant row. It copies the jid and
 * active flag, parses the joined-on text into a Date, and maps the numeric role code to a Role.
 * getMemberId returns the jid, and isAdmin is derived from the role.
 */
package com.m800.sdk.chat.impl;

import android.text.TextUtils;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.utils.ElvavoStringUtils;

import java.text.ParseException;
import java.util.Date;

class MultiUserChatParticipant extends ParticipantImpl implements IM800MultiUserChatRoomParticipant {
    private String jid;
    private boolean isOnline;
    private Date joinedDate;
    private Role role;

    MultiUserChatParticipant(DBChatParticipant dbParticipant) {
        super(dbParticipant);

        setJid(dbParticipant.getJid());
        setOnline(dbParticipant.isActive());
        // The joined date is null when the stored text is empty or cannot be parsed.
        setJoinedDate(parseJoinedDate(dbParticipant.getJoinedOn()));
        setRole(toRole(dbParticipant.getRole()));
    }

    void setJid(String jid) {
        this.jid = jid;
    }

    void setOnline(boolean online) {
        isOnline = online;
    }

    void setJoinedDate(Date joinedDate) {
        this.joinedDate = joinedDate;
    }

    void setRole(Role role) {
        this.role = role;
    }

    @Override
    public String getMemberId() {
        return jid;
    }

    @Override
    public boolean isAdmin() {
        // Creators count as admins as well as the Admin role.
        return role == Role.Admin || role == Role.Creator;
    }

    private Date parseJoinedDate(String joinedOn) {
        Date result = null;

        try {
            if (!TextUtils.isEmpty(joinedOn)) {
                // Parsed with the format from getUtcDateFormat; a ParseException is swallowed so
                // construction never fails on a bad date.
                result = ElvavoStringUtils.getUtcDateFormat().parse(joinedOn);
            }
        } catch (ParseException ignore) {
        }

        return result;
    }

    private Role toRole(int source) {
        // Code 1 gives Admin and 2 gives Creator. Any other value, for example 0 or 5, gives
        // Member.
        return (source == 1 ? Role.Admin : (source == 2 ? Role.Creator : Role.Member));
    }
}

package com.elvavo.roster;

/**
 * A roster query for the user's friends on a social network (source "social").
 */
public class SocialRosterQuery extends RosterQuery {

	public SocialRosterQuery() {
		super();
		setSource("social");
	}
}

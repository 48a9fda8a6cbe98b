/*
 * Response message to a user profile request. It holds its results as a collection of
 * MUMSProfileQueryResponse objects, exposed through a plain getter and setter and printed by
 * toString.
 */
package com.elvavo.management.messages;


import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSProfileQueryResponse;

import java.util.Collection;

/**
 * 
 *         This class will represent the response to the getUserProfileRequest 
 * 
 */
@JsonTypeName("GetUserProfileResponse")
public class MUMSGetUserProfileResponse extends MUMSResponse {

	/**
	 * Fixed so that Java-serialized instances stay compatible across rebuilds as long as the class
	 * shape is unchanged.
	 */
	private static final long serialVersionUID = -3499106019893908236L;

	private Collection<MUMSProfileQueryResponse> queryResponses;
	
	public MUMSGetUserProfileResponse() {
	}

	public Collection<MUMSProfileQueryResponse> getQueryResponses() {
		return queryResponses;
	}

	public void setQueryResponses(
			Collection<MUMSProfileQueryResponse> queryResponses) {
		// Keeps the caller's collection itself rather than a copy, and accepts null.
		this.queryResponses = queryResponses;
	}

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)       
                .add("queryResponses", queryResponses)
                .toString();
    }


}

/*
 * Version 2 verify response with no fields of its own beyond those of MUMSResponse.
 */
package com.elvavo.management.messages.v2;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSResponse;

@JsonTypeName("UserVerifyResponseV2")
public class MUMSUserVerifyResponseV2 extends MUMSResponse {
	
	public MUMSUserVerifyResponseV2() {	}
}

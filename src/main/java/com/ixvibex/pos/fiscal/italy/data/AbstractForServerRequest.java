package com.ixvibex.pos.fiscal.italy.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A request for the BigStore server, signed with the device key: signature is the Base64
 * SHA256withRSA signature of dataToSign(), set by the sender before writing the JSON.
 */
public abstract class AbstractForServerRequest {

	@JsonProperty("signature")
	public String signature;

	public abstract String dataToSign();
}

package com.ixvibex.pos.fiscal.italy.data.validation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Body of the validate-fw-ota-installation request. The signature is computed by the caller over
 * serial, part number and firmware version joined in this order.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"serial_number", "part_number", "fw_version", "signature"})
public class ValidationForServerRequest {

	@JsonProperty("serial_number")
	public String serialNumber;
	@JsonProperty("part_number")
	public String partNumber;
	@JsonProperty("fw_version")
	public String fwVersion;
	@JsonProperty("signature")
	public String signature;

	public ValidationForServerRequest(String serialNumber, String partNumber, String fwVersion, String signature) {
		this.serialNumber = serialNumber;
		this.partNumber = partNumber;
		this.fwVersion = fwVersion;
		this.signature = signature;
	}
}

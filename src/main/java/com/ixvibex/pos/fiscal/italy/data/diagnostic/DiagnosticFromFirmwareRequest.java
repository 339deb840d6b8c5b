/*
 * Receives a diagnostic request from the firmware, carrying the same keys as
 * DiagnosticForServerRequest plus a signature.
 */
package com.ixvibex.pos.fiscal.italy.data.diagnostic;

import com.ixvibex.pos.fiscal.italy.data.BaseJsonFromFirmwareRequest;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"serial_number", "version", "return_response", "data"})
public class DiagnosticFromFirmwareRequest extends BaseJsonFromFirmwareRequest {

	@JsonProperty("serial_number")
	public String serialNumber;
	@JsonProperty("version")
	public String version;
	// This key is absent from JsonPropertyOrder, so Jackson writes it after the four listed keys
	// when serializing.
	@JsonProperty("signature")
	public String signature;
	@JsonProperty("data")
	public Object data;
	@JsonProperty("return_response")
	public String return_response;
}

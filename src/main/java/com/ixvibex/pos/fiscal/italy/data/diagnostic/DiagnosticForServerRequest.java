/*
 * Wraps a diagnostic payload for the server under fixed JSON keys, leaving out null fields.
 */
package com.ixvibex.pos.fiscal.italy.data.diagnostic;

import com.ixvibex.pos.fiscal.italy.data.AbstractForServerRequest;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"serial_number", "version", "return_response", "data"})
public class DiagnosticForServerRequest extends AbstractForServerRequest {

	@JsonProperty("serial_number")
	public String serialNumber;
	@JsonProperty("version")
	public String version;
	// Typed as Object, so Jackson writes whatever structure the caller passes, from a plain string
	// to a nested map.
	@JsonProperty("data")
	public Object data;
	@JsonProperty("return_response")
	public String return_response;

	public DiagnosticForServerRequest(String serialNumber, String version, Object data, String return_response) {
		this.serialNumber = serialNumber;
		this.version = version;
		this.data = data;
		this.return_response = return_response;
	}

	@Override
	public String dataToSign() {
		// Only serial and version feed the signed text: serial "S1" and version "2.0" give
		// "S12.0", so data and return_response are not covered.
		return serialNumber + version;
	}
}

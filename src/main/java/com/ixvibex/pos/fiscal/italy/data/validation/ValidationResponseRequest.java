package com.ixvibex.pos.fiscal.italy.data.validation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of the validate-fw-ota-installation request. An accepted device gets the technician's
 * codes and the provvedimento with the server signature; a refused one gets error_code and
 * error_message. Absent fields stay null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ValidationResponseRequest {

	@JsonProperty("serial_number")
	public String serialNumber;
	@JsonProperty("part_number")
	public String partNumber;
	@JsonProperty("fw_version")
	public String fwVersion;
	@JsonProperty("signature")
	public String signature;
	@JsonProperty("fiscal_code")
	public String fiscalCode;
	@JsonProperty("vat_number")
	public String vatNumber;
	@JsonProperty("country_code")
	public String countryCode;
	@JsonProperty("provvedimento")
	public String provvedimento;
	@JsonProperty("error_code")
	public String errorCode;
	@JsonProperty("error_message")
	public String errorMessage;
}

/*
 * Holds a DGFE initialization request from the firmware, read from JSON on top of end_point_api.
 * When it is written out, null strings are left out and the other fields follow the listed order.
 */
package com.ixvibex.pos.fiscal.italy.data.dgfe;

import com.ixvibex.pos.fiscal.italy.data.BaseJsonFromFirmwareRequest;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * off_line true asks for the init file from removable storage instead of the server.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"serial_number", "dgfe_number", "dgfe_cid", "dgfe_type", "off_line"})
public class DgfeInitializationFromFirmwareRequest extends BaseJsonFromFirmwareRequest {

	@JsonProperty("serial_number")
	public String serialNumber;
	@JsonProperty("dgfe_number")
	public String dgfeNumber;
	@JsonProperty("dgfe_cid")
	public String dgfeCid;
	@JsonProperty("dgfe_type")
	public String dgfeType;
	// A primitive, so it reads false when the JSON lacks it and is written even under NON_NULL.
	@JsonProperty("off_line")
	public boolean offLine;
}

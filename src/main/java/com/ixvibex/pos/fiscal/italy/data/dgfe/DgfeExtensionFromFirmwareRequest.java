/*
 * Holds the DGFE status that the firmware reports, using the same seven JSON keys as
 * DgfeExtensionForServerRequest but without part_number. Every value stays a string, and when
 * serializing, NON_NULL leaves out any field that is null.
 */
package com.ixvibex.pos.fiscal.italy.data.dgfe;

import com.ixvibex.pos.fiscal.italy.data.BaseJsonFromFirmwareRequest;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"serial_number", "dgfe_number",
		"dgfe_cid", "dgfe_perc_free_pointer", "dgfe_perc_free_area",
		"dgfe_whole_life", "dgfe_max_pointers"})
public class DgfeExtensionFromFirmwareRequest extends BaseJsonFromFirmwareRequest {

	@JsonProperty("serial_number")
	public String serialNumber;
	@JsonProperty("dgfe_number")
	public String dgfeNumber;
	@JsonProperty("dgfe_cid")
	public String dgfeCid;
	@JsonProperty("dgfe_perc_free_pointer")
	public String dgfePercFreePointer;
	@JsonProperty("dgfe_perc_free_area")
	public String dgfePercFreeArea;
	@JsonProperty("dgfe_whole_life")
	public String dgfeWholeLife;
	@JsonProperty("dgfe_max_pointers")
	public String dgfeMaxPointers;
}

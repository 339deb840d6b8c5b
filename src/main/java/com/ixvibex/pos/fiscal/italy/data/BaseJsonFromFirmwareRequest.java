package com.ixvibex.pos.fiscal.italy.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A JSON request from the printer firmware: end_point_api names the server call it asks for.
 * Fields a class does not declare are skipped, so every request can first be read as this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseJsonFromFirmwareRequest {

	@JsonProperty("end_point_api")
	public String endPointApi;
}

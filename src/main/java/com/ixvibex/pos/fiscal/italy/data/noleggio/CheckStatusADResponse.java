/*
 * Gson-mapped reply that holds only the device status, as a string.
 */
package com.ixvibex.pos.fiscal.italy.data.noleggio;

import com.google.gson.annotations.SerializedName;

public class CheckStatusADResponse {

	@SerializedName("device_status")
	public String deviceStatus;
}

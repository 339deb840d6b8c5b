/*
 * Gson-mapped request body that sends a device status along with its serial number, part number
 * and signature.
 */
package com.ixvibex.pos.fiscal.italy.data.noleggio;

import com.google.gson.annotations.SerializedName;

public class SendStatusADRequest {

	@SerializedName("serial_number")
	public String serialNumber;

	@SerializedName("part_number")
	public String partNumber;

	@SerializedName("signature")
	public String signature;

	@SerializedName("status")
	public String status;
}

/*
 * Gson-mapped request body that identifies the device by serial and part number and carries a
 * signature.
 */
package com.ixvibex.pos.fiscal.italy.data.noleggio;

import com.google.gson.annotations.SerializedName;

public class CheckStatusADRequest {

	@SerializedName("serial_number")
	public String serialNumber;

	@SerializedName("part_number")
	public String partNumber;

	@SerializedName("signature")
	public String signature;
}

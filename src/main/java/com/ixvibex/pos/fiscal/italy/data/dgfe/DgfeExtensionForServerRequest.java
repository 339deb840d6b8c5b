/*
 * Builds the JSON body that reports DGFE status values to the server, with the Jackson keys in a
 * fixed order. The constructor copies seven values as given and reads the part number from Android
 * system properties itself, so callers never set it. dataToSign then joins four of the fields into
 * one string.
 */
package com.ixvibex.pos.fiscal.italy.data.dgfe;

import com.ixvibex.pos.fiscal.italy.data.AbstractForServerRequest;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.lang.reflect.Method;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"part_number", "serial_number", "dgfe_number", "dgfe_cid",
		"dgfe_perc_free_pointer", "dgfe_perc_free_area", "dgfe_whole_life", "dgfe_max_pointers"})
public class DgfeExtensionForServerRequest extends AbstractForServerRequest {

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
	@JsonProperty("part_number")
	public String partNumber;

	public DgfeExtensionForServerRequest(String serialNumber,
										 String dgfeNumber,
										 String dgfeCid,
										 String dgfePercFreePointer,
										 String dgfePercFreeArea,
										 String dgfeWholeLife,
										 String dgfeMaxPointers) {
		this.serialNumber = serialNumber;
		this.dgfeNumber = dgfeNumber;
		this.dgfeCid = dgfeCid;
		this.dgfePercFreePointer = dgfePercFreePointer;
		this.dgfePercFreeArea = dgfePercFreeArea;
		this.dgfeWholeLife = dgfeWholeLife;
		this.dgfeMaxPointers = dgfeMaxPointers;
		// Read once per instance. If the lookup fails this stays null, and NON_NULL then drops
		// part_number from the JSON.
		partNumber = getSystemProperty("ro.boot.device_pn");
	}

	@Override
	public String dataToSign() {
		// The order here differs from the JSON order, and a null field adds the text "null". For
		// example, serial "A1", number "2", whole life "10" and cid "C" give "A1210C".
		return serialNumber +
				dgfeNumber +
				dgfeWholeLife +
				dgfeCid;
	}

	// Reads an Android system property through the hidden SystemProperties class
	private String getSystemProperty(String key) {
		String value = null;
		try {
			Class<?> classType = Class.forName("android.os.SystemProperties");
			Method getMethod = classType.getMethod("get", new Class[]{String.class});
			// The receiver is null because get is static. Any failure in the lookup or the call
			// lands in the catch and leaves the value null.
			value = (String) getMethod.invoke(null, key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
}

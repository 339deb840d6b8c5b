package com.ixvibex.pos.fiscal.italy.data.dgfe;

import com.ixvibex.pos.fiscal.italy.data.AbstractForServerRequest;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.lang.reflect.Method;

/**
 * Null fields are left out of the JSON; part_number comes from the device boot property.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"part_number", "serial_number", "dgfe_number", "dgfe_cid", "dgfe_type"})
public class DgfeInitializationForServerRequest extends AbstractForServerRequest {

	@JsonProperty("serial_number")
	public String serialNumber;
	@JsonProperty("dgfe_number")
	public String dgfeNumber;
	@JsonProperty("dgfe_cid")
	public String dgfeCid;
	@JsonProperty("dgfe_type")
	public String dgfeType;
	@JsonProperty("part_number")
	public String partNumber;

	public DgfeInitializationForServerRequest(String serialNumber,
											  String dgfeNumber,
											  String dgfeCid,
											  String dgfeType) {
		this.serialNumber = serialNumber;
		this.dgfeNumber = dgfeNumber;
		this.dgfeCid = dgfeCid;
		this.dgfeType = dgfeType;
		partNumber = getSystemProperty("ro.boot.device_pn");
	}

	@Override
	public String dataToSign() {
		// Joined in this order with no separator; a null field gives "null".
		return serialNumber +
				dgfeNumber +
				dgfeType +
				dgfeCid;
	}

	// Reads an Android system property through the hidden SystemProperties class
	private String getSystemProperty(String key) {
		String value = null;
		try {
			Class<?> classType = Class.forName("android.os.SystemProperties");
			Method getMethod = classType.getMethod("get", new Class[]{String.class});
			value = (String) getMethod.invoke(null, key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
}

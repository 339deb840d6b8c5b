/*
 * Jackson data object holding three string fields, each mapped to a snake_case JSON key.
 */
package com.ixvibex.virtual_keyboard;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Null fields are omitted from output; the rest are written in the listed key order.
 */
@JsonInclude(value= JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"serial_number", "installed_version", "notification"})
public class ValidationFile {

    @JsonProperty("installed_version")
    public String InstalledVersion;

    @JsonProperty("serial_number")
    public String SerialNumber;

    @JsonProperty("notification")
    public String notification;

}

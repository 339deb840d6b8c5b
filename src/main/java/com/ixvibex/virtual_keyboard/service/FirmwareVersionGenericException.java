/*
 * Checked exception that carries only a message.
 */
package com.ixvibex.virtual_keyboard.service;

public class FirmwareVersionGenericException extends Exception {
	public FirmwareVersionGenericException(String msg) {
		super(msg);
	}
}

/*
 * Checked exception that carries only a message.
 */
package com.ixvibex.virtual_keyboard.service;

public class WrongMatricolaException extends Exception {
    public WrongMatricolaException(String message) {
        super(message);
    }
}

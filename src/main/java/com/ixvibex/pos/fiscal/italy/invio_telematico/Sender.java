package com.ixvibex.pos.fiscal.italy.invio_telematico;

/**
 * Writes a frame to the printer; 0 means written, anything else means not written.
 */
public interface Sender {

    int send(byte[] data);
}

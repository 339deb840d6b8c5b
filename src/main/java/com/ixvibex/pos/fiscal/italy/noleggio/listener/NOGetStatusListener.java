package com.ixvibex.pos.fiscal.italy.noleggio.listener;

/**
 * Result of NOGetStatusTask: the printer status was read (isOnline is true when the day is
 * closed) or could not be read.
 */
public interface NOGetStatusListener {

    void statusResult(boolean isOnline);

    void readStatusError();
}

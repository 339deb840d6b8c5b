package com.ixvibex.pos.fiscal.italy;

/**
 * Told the result (0 success) of storing the keystore the printer announced.
 */
public interface PrintFCensimentoListener {
	void onKeystoreStored(int result);
}

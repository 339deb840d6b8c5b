package com.ixvibex.pos.fiscal.italy;

import java.security.KeyStore;

/**
 * Told when the printer's keystore has been loaded.
 */
public interface KeyStoreLoadedListener {
	void OnKeyStoreLoaded(KeyStore keyStore);
}

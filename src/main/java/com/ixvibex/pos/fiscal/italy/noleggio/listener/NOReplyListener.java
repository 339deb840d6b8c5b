package com.ixvibex.pos.fiscal.italy.noleggio.listener;

/**
 * Receives the replies of the noleggio operativo server. endpoint is the path of the call that
 * answered (APIInterface.NoleggioOperativoCheckStatus or NoleggioOperativoStatus).
 */
public interface NOReplyListener {

    void handleNoleggioResponse(String endpoint, Object response);

    void handleNoleggioError(String endpoint, String errore);
}

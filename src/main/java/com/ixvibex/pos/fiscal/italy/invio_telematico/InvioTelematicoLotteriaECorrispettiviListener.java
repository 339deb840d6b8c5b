package com.ixvibex.pos.fiscal.italy.invio_telematico;

/**
 * Told of each accepted server reply to a lottery document (isPostXmlLotteria true) or to a daily
 * takings document (false); xmlRispostaServer is the reply as the server sent it.
 */
public interface InvioTelematicoLotteriaECorrispettiviListener {

    void onPostXmlLotteriaECorrispettivi(String xmlRispostaServer, boolean isPostXmlLotteria);
}

/*
 * Empty reply type; Gson skips unknown fields by default, so any JSON object maps onto it.
 */
package com.ixvibex.pos.fiscal.italy.data.noleggio;

public class SendStatusADResponse {

}

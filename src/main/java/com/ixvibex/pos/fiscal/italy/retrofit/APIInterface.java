/*
 * Declares Retrofit endpoints: two POST calls that send a request body to the check-status and
 * status paths, and two GET calls on /snippet that pass an id as query parameter p. The path
 * constants are public so callers can tell which endpoint a reply belongs to by comparing URLs.
 */
package com.ixvibex.pos.fiscal.italy.retrofit;

import com.ixvibex.pos.fiscal.italy.data.noleggio.CheckStatusADRequest;
import com.ixvibex.pos.fiscal.italy.data.noleggio.CheckStatusADResponse;
import com.ixvibex.pos.fiscal.italy.data.noleggio.SendStatusADRequest;
import com.ixvibex.pos.fiscal.italy.data.noleggio.SendStatusADResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface APIInterface {

    String NoleggioOperativoCheckStatus = "/api/v1/android-device/check-status";
    String NoleggioOperativoStatus = "/api/v1/android-device/status";

    @POST(NoleggioOperativoCheckStatus)
    Call<CheckStatusADResponse> getStatus(@Body CheckStatusADRequest request);

    @POST(NoleggioOperativoStatus)
    Call<SendStatusADResponse> sendStatus(@Body SendStatusADRequest request);

    /**
     * snippet1 and snippet2 call the same path but deserialize the reply into different response
     * types.
     */
    @GET("/snippet")
    Call<CheckStatusADResponse> snippet1(@Query("p") String id);

    @GET("/snippet")
    Call<SendStatusADResponse> snippet2(@Query("p") String id);
}

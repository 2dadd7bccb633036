/*
 * Retrofit endpoint declarations: one fetches the firmware version list, the other downloads a
 * firmware binary as a raw body.
 */
package com.sytenia.wink.plugin.web;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface WinkFWService {

    @GET("winkfw.get")
    Call<WinkFWResponse> getFWVersions();

    /**
     * The version argument is substituted into the file name, so "12" requests
     * firmware/wink_12.ota.bin relative to the base URL.
     */
    @GET("firmware/wink_{version}.ota.bin")
    Call<ResponseBody> getFW(@Path("version") String version);
}

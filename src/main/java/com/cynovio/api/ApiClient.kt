package com.cynovio.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Builds the service for the URL the user typed; a missing trailing slash is added.
     */
    fun getApi(serverUrl: String): CynoVioApi = Retrofit.Builder()
        .baseUrl(serverUrl.trimEnd('/') + "/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(CynoVioApi::class.java)
}

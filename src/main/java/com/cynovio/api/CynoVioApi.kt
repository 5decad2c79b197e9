/*
 * Declares the form server's HTTP calls as Retrofit suspend functions, which ApiClient.getApi
 * turns into a working service. Login posts form fields and returns a token. Later calls send that
 * token back in auth. Forms are fetched as a list, and a submission is posted as a JSON body.
 */
package com.cynovio.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * The form server's API. auth is the Authorization header, "Bearer <token>".
 */
interface CynoVioApi {
    @FormUrlEncoded
    @POST("api/login")
    suspend fun login(@Field("username") username: String, @Field("password") password: String): Response<LoginResponse>

    @GET("api/forms")
    suspend fun getForms(@Header("Authorization") auth: String): Response<FormsResponse>

    @POST("api/submissions")
    suspend fun submitForm(@Body payload: SubmissionPayload, @Header("Authorization") auth: String): Response<SubmissionResponse>

    /**
     * The submission_id and type go as plain parts, and the file goes as its own part.
     */
    @Multipart
    @POST("api/media")
    suspend fun uploadMedia(
        @Part("submission_id") submissionId: RequestBody,
        @Part("type") type: RequestBody,
        @Part file: MultipartBody.Part,
        @Header("Authorization") auth: String
    ): Response<ResponseBody>
}

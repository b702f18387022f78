/*
 * Declares the Retrofit endpoints in two parallel families: RxJava Observable or Flowable, and
 * plain Call. Every method takes its target through @Url, so each call supplies its own address.
 * Apart from the range download, each method sends a requestId header plus an arbitrary header
 * map. Query, form and multipart text values come in as maps keyed by name. JSON methods take any
 * object as @Body, and the converter configured on the Retrofit instance serialises it. Form
 * methods carry @FormUrlEncoded and use @FieldMap. The multipart upload sends a PartMap plus
 * exactly one file part.
 */
package com.melberen.network.server

import io.reactivex.Flowable
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

@JvmSuppressWildcards
interface ApiManager {
    /*==============================RxJava===============================*/
    /**
     * Get请求
     */
    @GET
    fun getObservable(
        @Url url: String,
        @QueryMap maps: Map<String, Any>,
        @Header("requestId") requestId: String,
        @HeaderMap headers: Map<String, Any>
    ): Observable<ResponseBody>

    /**
     * Post表单请求
     */
    @FormUrlEncoded
    @POST
    fun postFormObservable(
        @Url url: String,
        @FieldMap maps: Map<String, Any>,
        @Header("requestId") requestId: String,
        @HeaderMap headers: Map<String, Any>
    ): Observable<ResponseBody>

    /**
     * Post Json请求
     */
    @POST
    fun postJsonObservable(
        @Url url: String,
        @Body json: Any,
        @Header("requestId") requestId: String,
        @HeaderMap headers: Map<String, Any>
    ): Observable<ResponseBody>

    /**
     * Put表单请求
     */
    @FormUrlEncoded
    @PUT
    fun putFormObservable(
        @Url url: String,
        @FieldMap maps: Map<String, Any>,
        @Header("requestId") requestId: String,
        @HeaderMap headers: Map<String, Any>
    ): Observable<ResponseBody>

    /**
     * Put Json请求
     */
    @PUT
    fun putJsonObservable(
        @Url url: String,
        @Body json: Any,
        @Header("requestId") requestId: String,
        @HeaderMap headers: Map<String, Any>
    ): Observable<ResponseBody>

    /**
     * Delete请求
     */
    @DELETE
    fun deleteObservable(
        @Url url: String,
        @QueryMap maps: Map<String, Any>,
        @Header("requestId") requestId: String,
        @HeaderMap headers: Map<String, Any>
    ): Observable<ResponseBody>

    /**
     * 单/多文件上传
     */
    @Multipart
    @POST
    fun postMultipartObservable(
        @Url url: String,
        @Header("requestId") requestId: String,
        @HeaderMap headers: Map<String, Any>,
        @PartMap partMap: Map<String, RequestBody>,
        @Part file: MultipartBody.Part
    ): Observable<ResponseBody>

    /**
     * Get请求（断点续传）
     * @param url 下载路径
     * @param range 下载头区间格式("bytes=0-")
     */
    @Streaming
    @GET
    fun getRangeFlowable(
        @Header("Range") range: String,
        @Url url: String,
        @HeaderMap headers: Map<String, Any>
    ): Flowable<Response<ResponseBody>>

    /*==============================Call===============================*/

    /**
     * Get请求
     */
    @GET
    fun getCall(
        @Url url: String,
        @QueryMap maps: Map<String, Any>,
        @Header("requestId") requestId: String,
        @HeaderMap headers: Map<String, Any>
    ): Call<ResponseBody>

    /**
     * Post表单请求
     */
    @FormUrlEncoded
    @POST
    fun postFormCall(
        @Url url: String,
        @FieldMap maps: Map<String, Any>,
        @Header("requestId") requestId: String,
        @HeaderMap headers: Map<String, Any>
    ): Call<ResponseBody>

    /**
     * Post Json请求
     */
    @POST
    fun postJsonCall(
        @Url url: String,
        @Body json: Any,
        @Header("requestId") requestId: String,
        @HeaderMap headers: Map<String, Any>
    ): Call<ResponseBody>

    /**
     * Put表单请求
     */
    @FormUrlEncoded
    @PUT
    fun putFormCall(
        @Url url: String,
        @FieldMap maps: Map<String, Any>,
        @Header("requestId") requestId: String,
        @HeaderMap headers: Map<String, Any>
    ): Call<ResponseBody>

    /**
     * Put Json请求
     */
    @PUT
    fun putJsonCall(
        @Url url: String,
        @Body json: Any,
        @Header("requestId") requestId: String,
        @HeaderMap headers: Map<String, Any>
    ): Call<ResponseBody>

    /**
     * Delete请求
     */
    @DELETE
    fun deleteCall(
        @Url url: String,
        @QueryMap maps: Map<String, Any>,
        @Header("requestId") requestId: String,
        @HeaderMap headers: Map<String, Any>
    ): Call<ResponseBody>
}

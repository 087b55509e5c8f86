/*
 * Declares the Retrofit endpoints the app calls; each returns an RxJava Observable, which callers
 * subscribe to on the io scheduler. Form posts send their fields URL-encoded, reads pass their
 * arguments as query parameters, and the photo upload is multipart. The paths are relative, so the
 * base URL passed to ApiFactory.createService decides which server answers.
 */
package com.melvator.kreditciso.data

import com.melvator.attendance.data.model.Account
import com.melvator.attendance.data.model.Anomaly
import com.melvator.attendance.data.model.DataWrapper
import com.melvator.attendance.data.model.History
import com.melvator.attendance.data.model.ResponseDistance
import com.melvator.attendance.data.model.ResponseStatus
import com.melvator.attendance.data.model.ResponseStatus2
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

interface ApiService {
    /**
     * The parsed Account goes to LoginPresenter's view, which stores it as the session.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("username") username: String, @Field("password") password: String): Observable<Account>

    @GET("history")
    fun getHistory(@Query("pgw_id") pgwId: Int, @Query("date") date: String): Observable<History>

    @GET("check_absen")
    fun checkAbsen(@Query("pgw_id") pgwId: Int, @Query("date") date: String, @Query("type") type: Int): Observable<ResponseStatus>

    /**
     * The answer's valid and ket fields decide whether PresenceOfficeActivity enables submit and
     * what text it shows.
     */
    @GET("distance")
    fun getDistance(@Query("pgw_id") pgwId: Int, @Query("lat") lat: Double, @Query("lng") lng: Double): Observable<ResponseDistance>

    @GET("anomaly")
    fun getAnomaly(): Observable<DataWrapper<List<Anomaly>>>

    /**
     * Both presence posts answer with ResponseStatus2, whose status and message showPresenceResult
     * reads.
     */
    @FormUrlEncoded
    @POST("presence_office")
    fun presenceOffice(@Field("pgw_id") pgwId: Int, @Field("type") type: Int,
                       @Field("lat") lat: Double, @Field("lng") lng: Double): Observable<ResponseStatus2>

    @FormUrlEncoded
    @POST("presence_out_office")
    fun presenceOutOffice(@Field("pgw_id") pgwId: Int, @Field("type") type: Int,
                          @Field("kode_kelainan") kodeKelainan: String): Observable<ResponseStatus2>

    /**
     * pgw_id is sent as its own part, and each map key becomes a part name. JvmSuppressWildcards
     * keeps the Java signature as Map<String, RequestBody>, which Retrofit needs in order to read
     * the value type.
     */
    @Multipart
    @POST("upload_photo")
    fun uploadProfilePhoto(@Part("pgw_id") pgwId: RequestBody,
                           @PartMap file: Map<String, @JvmSuppressWildcards RequestBody>): Observable<ResponseStatus>

    /**
     * The answer's stts field decides whether ChangePasswordActivity rewrites the stored session.
     */
    @FormUrlEncoded
    @POST("change_password")
    fun changePassword(@Field("pgw_id") pgwId: Int, @Field("old_password") oldPassword: String,
                       @Field("new_password") newPassword: String): Observable<ResponseStatus>

    /**
     * approve_check and approve_close act on one period given as a year and a month.
     */
    @GET("approve_check")
    fun approveDireksiCheck(@Query("year") year: Int, @Query("month") month: Int): Observable<ResponseStatus>

    /**
     * Closing also sends a username and password; the tests show that a wrong password gets a
     * failure message and leaves the period open.
     */
    @FormUrlEncoded
    @POST("approve_close")
    fun approveDireksiSetClose(@Field("year") year: Int, @Field("month") month: Int,
                               @Field("username") username: String, @Field("password") password: String): Observable<ResponseStatus>
}

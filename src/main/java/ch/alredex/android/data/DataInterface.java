/*
 * Declares the backend's HTTP endpoints as a Retrofit service. Each method maps to one request and
 * returns a Call that runs only when it is executed or enqueued. The response body is converted
 * into the declared return type. URL segments come from @Path arguments and request bodies from
 * @Body objects.
 */
package ch.alredex.android.data;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Package-private, so only classes in ch.alredex.android.data can obtain and use these calls.
 */
interface DataInterface {
    /**
     * Paths without a leading slash resolve relative to the Retrofit base URL. Those beginning
     * with "/" (renteLohnRatio, max3aGuthaben, the public termsOfUse and logout) resolve from the
     * host root and drop any path part of the base URL.
     */
    @GET("api/user/activePlans")
    Call<List<Plan>> getActivePlans();

    /**
     * The {oid} path segment is inserted into the URL, so it must be a valid path value.
     */
    @GET("api/investment/data/{oid}")
    Call<AnlageData> getAnlageData(@Path("oid") String oid);

    @GET("api/teaser/list/{language}")
    Call<List<Article>> getArticles(@Path("language") String language);

    /**
     * Shares its response type with getBasicDataRefresh; the two differ only by the trailing
     * "refresh" segment.
     */
    @GET("api/xplan/basicData/{oid}")
    Call<BasicData> getBasicData(@Path("oid") String oid);

    @GET("api/xplan/basicData/{oid}/refresh")
    Call<BasicData> getBasicDataRefresh(@Path("oid") String oid);

    @POST("api/config/values")
    Call<Map<String, Object>> getConfigValues(@Body List<String> keys);

    /**
     * betrag is a String inserted as a path segment, so the caller decides its formatting: "5000"
     * and "5000.0" request different URLs. getWefData takes its betrag the same way.
     */
    @GET("api/xplan/einkaufData/{oid}/{betrag}")
    Call<Map<String, Double>> getEinkaufsData(@Path("oid") String oid, @Path("betrag") String betrag);

    @GET("api/docu/lang/{language}/{oid}")
    Call<List<Map<String, Object>>> getGeneralDocuments(@Path("language") String language, @Path("oid") String oid);

    @GET("api/glossary/list/{language}")
    Call<List<Glossar>> getGlossarData(@Path("language") String language);

    /**
     * The trailing slash is part of the requested path; removing it changes the URL that is sent.
     */
    @GET("api/xplan/inactivePlans/")
    Call<List<Plan>> getInactivePlans();

    @GET("api/xplan/kontoBewegung/{oid}")
    Call<Map<String, Konto>> getKontoData(@Path("oid") String oid);

    @GET("api/xplan/zinsEntwicklung/{oid}")
    Call<Map<String, Map<String, Double>>> getZinsdataBVG(@Path("oid") String oid);

    @GET("api/investment/zins/{oid}")
    Call<Map<String, Double>> getZinsdataNotBVG(@Path("oid") String oid);

    /**
     * Both Altersentwicklung calls post the same loosely typed map and share the same nested
     * result type.
     */
    @POST("api/xplan/alterskapitalEntwicklung")
    Call<Map<Double, Map<Integer, Altersentwicklung>>> getAltersentwicklung(@Body Map<String, Object> value);

    @POST("api/xplan/alterskapitalProjiziert")
    Call<Map<Double, Map<Integer, Altersentwicklung>>> getAltersentwicklungProjeziert(@Body Map<String, Object> value);

    @POST("api/archive/insuredDocuments")
    Call<List<Document>> getEloDocuments(@Body Map<String,Object> postValues);

    @GET("api/xplan/generatableDocumentsPdf/{oid}")
    Call<List<Document>> getGeneratedDocuments(@Path("oid") String oid);

    @POST
    Call<ResponseBody> getGeneratedDocument(@Url String url, @Body  Map<String, Object> map);

    @POST("api/archive/downloadDocumentPdf")
    Call<ResponseBody> getEloDocument(@Body Map<String, Object> value);

    /**
     * Call<Void> discards the response body; only the status tells the caller whether the request
     * succeeded.
     */
    @GET("api/docu/setReadFlag/{docuIntlId}")
    Call<Void> setDocumentAsRead(@Path("docuIntlId") String docuIntlId);

    @POST("/api/vorsorge/renteLohnRatio")
    Call<Double> getRenteLohnRatio(@Body RenteLohnRatioPostData renteLohnRatioPostData);

    @GET("api/termsOfUse/verify")
    Call<TermsOfUseVerifyData> getTermsOfUseVerify();

    @POST("api/termsOfUse/{id}/accept")
    Call<Void> termsOfUseAccept(@Path("id") String id, @Body Map<String, String> body);

    /**
     * Retrofit leaves the lang parameter out entirely when lang is null.
     */
    @GET("/public-api/termsOfUse")
    Call<ResponseBody> getTermsOfUse(@Query("lang") String lang);

    @POST("api/taxware/incomeTaxBatch")
    Call<Map<String, Double>> getSteuerersparnis(@Body EinkaufsrechnerPostData einkaufsrechnerPostData);

    @GET("/api/vorsorge/max3aGuthaben")
    Call<Map<String, Map<String, Long>>> getSaeule3aGuthaben();

    /**
     * Each map entry is sent as a request header. The cmd=logout query is fixed in the annotation
     * rather than passed as an argument.
     */
    @GET("/login/sls/auth?cmd=logout")
    Call<Void> logout(@HeaderMap Map<String, String> headers);

    @POST("api/user/deviceToken")
    Call<Void> sendDeviceToken(@Body Map<String, String> tokenObj);

    @GET("api/xplan/wefSimData/{oid}/{betrag}")
    Call<Map<String, Double>> getWefData(@Path("oid") String oid, @Path("betrag") String betrag);

    @POST("api/taxware/capitalTaxBatch")
    Call<Map<String, Double>> getWefSimSteuerbelastung(@Body WefPostData wefPostData);

    @POST("api/xplan/sendEinkaufAntrag")
    Call<Void> sendEinkaufsAntrag(@Body Map<String, Object> einkaufsAntrag);

    @POST("api/user/changeEmail")
    Call<Void> sendEmailChange(@Body Map<String, Object> email);

    @GET("api/user/emailToken/{oid}")
    Call<Void> sendEmailVerification(@Path("oid") String oid);

    @POST("api/xplan/sendWEFAntrag")
    Call<Void> sendWEFAntrag(@Body Map<String, Object> wefAntrag);

    @POST("api/task/savePartnerChange")
    Call<Void> savePartnerChange(@Body Map<String, Object> data);

    @POST("api/task/saveAddressChange")
    Call<Void> saveAddressChange(@Body Map<String, Object> data);
}

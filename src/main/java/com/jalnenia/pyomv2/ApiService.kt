/*
 * Declares the Retrofit endpoints the app calls on its PHP backend, covering users, farm
 * locations, botany records, plants with their activities, photos and statuses, bulk activity
 * edits, harvest sales, chatbot keywords and finance summaries. Each method only builds a Call,
 * and nothing is sent until a caller runs execute or enqueue on it. Write endpoints send form
 * fields or multipart parts, while most reads pass ids as query parameters. Every path is
 * relative, so requests resolve against the base URL of the Retrofit instance that creates this
 * interface, and replies are decoded by whatever converter that instance carries.
 */
package com.jalnenia.pyomv2

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

interface ApiService {

    /**
     * Reads the same script as getDashboardHarvest but decodes the reply as HarvestModel items, so
     * one response shape feeds both models.
     */
    @GET("get_harvest_data.php")
    fun getHarvestData(): Call<List<HarvestModel>>
    /**
     * Sends the five values as form name=value pairs and returns the raw ResponseBody, so the
     * caller reads and interprets the reply text itself.
     */
    @FormUrlEncoded
    @POST("register.php")
    fun registerUser(
        @Field("fullname") name: String,
        @Field("farmname") farm: String,
        @Field("username") user: String,
        @Field("password") pass: String,
        @Field("phone") phone: String
    ): Call<ResponseBody>

    /**
     * Unlike registerUser, the reply is decoded straight into LoginResponse.
     */
    @FormUrlEncoded
    @POST("login.php")
    fun login(
        @Field("username") user: String,
        @Field("password") pass: String
    ): Call<LoginResponse>


    /**
     * idu travels as a named text part, while the unnamed image part must be a MultipartBody.Part
     * that already carries its own form name and filename from the caller.
     */
    @Multipart
    @POST("upload_profile.php")
    fun uploadProfileImage(
        @Part("idu") idu: RequestBody,
        @Part image: MultipartBody.Part
    ): Call<ResponseBody>

    /**
     * Every profile value, password included, goes as a RequestBody part and the image part is not
     * nullable, so each call uploads an image along with the fields.
     */
    @Multipart
    @POST("update_profile.php")
    fun updateProfile(
        @Part("idu") idu: RequestBody,
        @Part("fullname") name: RequestBody,
        @Part("farmname") farm: RequestBody,
        @Part("username") user: RequestBody,
        @Part("phone") phone: RequestBody,
        @Part("password") pass: RequestBody,
        @Part image: MultipartBody.Part
    ): Call<ResponseBody>
    /**
     * The action is fixed in the relative URL's query string, so add, delete and list hit one
     * script and differ only by that parameter.
     */
    @FormUrlEncoded
    @POST("manage_locations.php?action=add")
    fun addLocation(
        @Field("type") type: String,
        @Field("name") name: String
    ): Call<Map<String, String>>

    @FormUrlEncoded
    @POST("manage_locations.php?action=delete")
    fun deleteLocation(
        @Field("id") id: Int
    ): Call<Map<String, String>>

    @GET("get_farm_locations.php")
    fun getFarmLocations(): Call<LocationResponse>

    @GET("manage_locations.php?action=list")
    fun listLocations(): Call<List<FarmLocation>>
    @GET("get_botany.php")
    fun getAllBotany(): Call<List<Botany>>
    /**
     * The image part is nullable and Retrofit leaves a null part out of the body, so a botany
     * record can be inserted without a picture.
     */
    @Multipart
    @POST("insert_botany.php")
    fun insertBotany(
        @Part("idu") idu: RequestBody,
        @Part("nameb") name: RequestBody,
        @Part("typeb") type: RequestBody,
        @Part("name1") name1: RequestBody,
        @Part("name2") name2: RequestBody,
        @Part("harvest_days") harvest_days: RequestBody,
        @Part("season") season: RequestBody,
        @Part image: MultipartBody.Part?
    ): Call<Map<String, Any>>

    /**
     * The default null image lets callers skip the argument; the reply is decoded as Any, so
     * callers get an untyped structure back.
     */
    @Multipart
    @POST("update_botany.php")
    fun updateBotanyWithImage(
        @Part("idb") id: RequestBody,
        @Part("idu") idu: RequestBody,
        @Part("nameb") name: RequestBody,
        @Part("typeb") type: RequestBody,
        @Part("name1") name1: RequestBody,
        @Part("name2") name2: RequestBody,
        @Part("harvest_days") harvest_days: RequestBody,
        @Part("season") season: RequestBody,
        @Part image: MultipartBody.Part? = null
    ): Call<Any>

    @FormUrlEncoded
    @POST("delete_botany.php")
    fun deleteBotany(@Field("idb") idb: Int, @Field("idu") idu: Int): Call<Map<String, String>>

    /**
     * The installed version number goes as a query parameter, for example version 3 becomes
     * check_update.php?version=3.
     */
    @GET("check_update.php")
    fun checkUpdate(@Query("version") version: Int): Call<UpdateResponse>

    @GET("get_all_plants.php")
    fun getAllPlants(): Call<List<Plant>>

    @GET("get_plants_by_botany.php")
    fun getPlantsByBotany(@Query("idb") idb: Int): Call<List<Plant>>
    @GET("get_ai_guide.php")
    fun getAiGuide(@Query("idb") idb: Int): Call<Map<String, String>>

    @FormUrlEncoded
    @POST("update_ai_guide.php")
    fun updateAiGuide(
        @Field("idb") idb: Int,
        @Field("care_guide") careGuide: String
    ): Call<Map<String, String>>
    @FormUrlEncoded
    @POST("delete_ai_guide.php")
    fun deleteAiGuideFromServer(@Field("idb") idb: Int): Call<Map<String, String>>
    @GET("get_plant_detail.php")
    fun getPlantDetail(@Query("idp") idp: Int): Call<Plant>
    @GET("get_activities.php")
    fun getPlantActivities(@Query("idp") idp: Int): Call<List<PlantActivity>>
    @FormUrlEncoded
    @POST("delete_activity.php")
    fun deleteActivity(@Field("ida") ida: Int): Call<Map<String, String>>
    @GET("get_plant_statuses.php")
    fun getPlantStatuses(): Call<List<String>>

    /**
     * Retrofit drops a null form field, so an action that needs no previous name can pass null for
     * oldStatusName; the reply decodes into CrudResponse.
     */
    @FormUrlEncoded
    @POST("manage_status.php")
    fun manageStatus(
        @Field("action") action: String,
        @Field("status_name") statusName: String,
        @Field("old_status_name") oldStatusName: String?
    ): Call<CrudResponse>
    /**
     * Unlike updatePhotoDate, every value here is a RequestBody part, and the image is required.
     */
    @Multipart
    @POST("upload_plant_log.php")
    fun uploadPlantLog(
        @Part("idp") idp: RequestBody,
        @Part("idu") idu: RequestBody,
        @Part("note") note: RequestBody,
        @Part("record_date") record_date: RequestBody,
        @Part image: MultipartBody.Part
    ): Call<Map<String, String>>

    @GET("get_plant_photos.php")
    fun getPlantPhotos(@Query("idp") idp: Int): Call<List<PlantPhoto>>

    @FormUrlEncoded
    @POST("update_plant_photo_date.php")
    fun updatePhotoDate(
        @Field("idu") idu: Int,
        @Field("id_photo") id_photo: Int,
        @Field("record_date") record_date: String,
        @Field("note") note: String
    ): Call<Any>
    @FormUrlEncoded
    @POST("delete_plant_log.php")
    fun deletePlantLog(@Field("id_photo") id_photo: Int): Call<Any>
    /**
     * A null date leaves plant_date out of the form entirely.
     */
    @FormUrlEncoded
    @POST("update_plant_status.php")
    fun updatePlantStatus(
        @Field("idp") idp: Int,
        @Field("idu") idu: Int,
        @Field("status") status: String,
        @Field("plant_date") date: String?
    ): Call<Map<String, String>>
    @FormUrlEncoded
    @POST("delete_plant.php")
    fun deletePlant(@Field("idp") idp: Int, @Field("idu") idu: Int): Call<Any>
    /**
     * addPlant and updatePlant send the same fields apart from idp; the coordinates go as Double
     * text and a null date is left out.
     */
    @FormUrlEncoded
    @POST("insert_plant.php")
    fun addPlant(
        @Field("idb") idb: Int,
        @Field("idu") idu: Int,
        @Field("plant_date") date: String?,
        @Field("zones") zones: String,
        @Field("plots") plots: String,
        @Field("latitude") lat: Double,
        @Field("longitude") lng: Double,
        @Field("status") status: String
    ): Call<Map<String, String>>

    @FormUrlEncoded
    @POST("update_plant.php")
    fun updatePlant(
        @Field("idp") idp: Int,
        @Field("idu") idu: Int,
        @Field("plant_date") date: String?,
        @Field("zones") zones: String,
        @Field("plots") plots: String,
        @Field("latitude") lat: Double,
        @Field("longitude") lng: Double,
        @Field("status") status: String
    ): Call<Map<String, String>>
    @FormUrlEncoded
    @POST("add_activity.php")
    fun addPlantActivity(
        @Field("idp") idp: Int,
        @Field("activity_type") type: String,
        @Field("details") details: String,
        @Field("activity_date") date: String
    ): Call<Map<String, String>>
    @FormUrlEncoded
    @POST("update_activity.php")
    fun updateActivity(
        @Field("ida") ida: Int,
        @Field("activity_type") type: String,
        @Field("details") details: String,
        @Field("activity_date") date: String
    ): Call<Map<String, String>>
    /**
     * Same script as getHarvestData, decoded as HarvestDashboard items.
     */
    @GET("get_harvest_data.php")
    fun getDashboardHarvest(): Call<List<HarvestDashboard>>
    /**
     * Targets activities by zone, plot, type and date rather than by id; bulkUpdateByCriteria
     * matches on the same four values sent as old_ fields and sends the new_ fields as
     * replacements.
     */
    @FormUrlEncoded
    @POST("bulk_delete_by_criteria.php")
    fun bulkDeleteByCriteria(
        @Field("idu") idu: Int,
        @Field("zone") zone: String,
        @Field("plot") plot: String,
        @Field("activity_type") type: String,
        @Field("activity_date") date: String
    ): Call<Map<String, String>>
    @FormUrlEncoded
    @POST("bulk_update_by_criteria.php")
    fun bulkUpdateByCriteria(
        @Field("idu") idu: Int,
        @Field("zone") zone: String,
        @Field("plot") plot: String,
        @Field("old_activity_type") oldType: String,
        @Field("old_activity_date") oldDate: String,
        @Field("new_activity_type") newType: String,
        @Field("new_activity_date") newDate: String,
        @Field("new_details") newDetails: String
    ): Call<Any>
    @GET("get_plants.php")
    fun getPlants(): Call<List<PlantItem>>
    @FormUrlEncoded
    @POST("bulk_add_activity.php")
    fun bulkAddActivity(
        @Field("idu") idu: Int,
        @Field("zone") zone: String,
        @Field("plot") plot: String,
        @Field("activity_type") type: String,
        @Field("details") details: String,
        @Field("activity_date") date: String
    ): Call<Map<String, String>>
    /**
     * Query-based read keyed by the same zone and plot pair that the bulk write methods send.
     */
    @GET("get_bulk_preview.php")
    fun getBulkPreview(
        @Query("zone") zone: String,
        @Query("plot") plot: String
    ): Call<List<Plant>>

    /**
     * Weight and price per kilogram are sent as separate Doubles, with no total field in the
     * request.
     */
    @FormUrlEncoded
    @POST("insert_harvest_sale.php")
    fun insertHarvestSale(
        @Field("idu") idu: Int,
        @Field("sale_date") saleDate: String,
        @Field("zone_name") zoneName: String,
        @Field("plot_name") plotName: String,
        @Field("crop_type") cropType: String,
        @Field("weight_kg") weightKg: Double,
        @Field("price_per_kg") pricePerKg: Double,
        @Field("buyer_name") buyerName: String
    ): Call<CommonResponse>
    /**
     * ids identifies the sale and idu the user; the reply decodes into CommonResponse.
     */
    @FormUrlEncoded
    @POST("delete_harvest_sale.php")
    fun deleteHarvestSale(
        @Field("ids") ids: Int,
        @Field("idu") idu: Int
    ): Call<CommonResponse>

    /**
     * Reply shape shared by the insert, delete and update harvest sale calls: a status string plus
     * a message.
     */
    data class CommonResponse(val status: String, val message: String)
    @FormUrlEncoded
    @POST("update_harvest_sale.php")
    fun updateHarvestSale(
        @Field("idu") idu: Int,
        @Field("ids") ids: Int,
        @Field("zone_name") zoneName: String,
        @Field("plot_name") plotName: String,
        @Field("crop_type") cropType: String,
        @Field("sale_date") saleDate: String,
        @Field("weight_kg") weightKg: Double,
        @Field("price_per_kg") pricePerKg: Double,
        @Field("buyer_name") buyerName: String
    ): Call<CommonResponse>
    @GET("get_sales_history.php")
    fun getSalesHistory():Call<List<SalesHistory>>
    /**
     * The path starts with pyomapp/, so it resolves one segment deeper under the base URL than the
     * other endpoints; action defaults to list so callers can omit it.
     */
    @FormUrlEncoded
    @POST("pyomapp/manage_keywords.php")
    fun getChatbotKeywords(@Field("action") action: String = "list"): Call<KeywordListResponse>

    /**
     * Same script as getChatbotKeywords with the action chosen by the caller; a null keyword or
     * responseText is dropped from the form.
     */
    @FormUrlEncoded
    @POST("pyomapp/manage_keywords.php")
    fun manageChatbotKeyword(
        @Field("action") action: String,
        @Field("keyword") keyword: String?,
        @Field("response_text") responseText: String?
    ): Call<ResponseBody>
    @GET("get_bulk_history.php")
    fun getBulkHistory(): Call<List<BulkHistory>>

    /**
     * The whole list travels as one JSON string in sync_list, so the caller serialises it before
     * the call.
     */
    @FormUrlEncoded
    @POST("bulk_sync_ai_responses.php")
    fun bulkSyncAiResponses(
        @Field("sync_list") jsonSyncList: String
    ): Call<Map<String, Any>>


    data class ZoneCostItem(val zones: String, val total_cost: Double)
    /**
     * Holds total_monthly_cost plus one ZoneCostItem per zone; property names mirror the
     * snake_case keys of the reply.
     */
    data class FinanceSummary(val total_monthly_cost: Double, val zone_costs: List<ZoneCostItem>)

    @GET("get_farm_finance_summary.php")
    fun getFarmFinanceSummary(): Call<FinanceSummary>
}

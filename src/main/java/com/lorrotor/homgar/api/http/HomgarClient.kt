/*
 * Declares the app's HTTP API as a Retrofit service interface, where each method is bound to one
 * endpoint by its annotations and Retrofit generates the implementation at runtime. Calls with a
 * body take an okhttp3 RequestBody that the caller has already built, so the interface fixes only
 * the method, the path and the query names. Responses are converted into the BaseResponse or
 * BaseCodeResponse wrappers, or handed back as a raw ResponseBody. Every method returns an RxJava
 * Observable, so a request is sent only once that Observable is subscribed. The methods share no
 * state and need no call order among themselves.
 */
package com.lorrotor.homgar.api.http

import com.lorrotor.homgar.api.http.response.AddBleSubDeviceResponse
import com.lorrotor.homgar.api.http.response.AddMainDeviceByScanResponse
import com.lorrotor.homgar.api.http.response.AddMainDeviceResponse
import com.lorrotor.homgar.api.http.response.AddRoomResponse
import com.lorrotor.homgar.api.http.response.AddVirtualDevice
import com.lorrotor.homgar.api.http.response.AppIotResponse
import com.lorrotor.homgar.api.http.response.ControlResponse
import com.lorrotor.homgar.api.http.response.DictResponse
import com.lorrotor.homgar.api.http.response.EmailResponse
import com.lorrotor.homgar.api.http.response.JoinHomeResponse
import com.lorrotor.homgar.api.http.response.LangConfigResponse
import com.lorrotor.homgar.api.http.response.LanguageResponse
import com.lorrotor.homgar.api.http.response.LogResponse
import com.lorrotor.homgar.api.http.response.MaintenanceResponse
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.RealtimeStateResponse
import com.lorrotor.homgar.api.http.response.RecentDataResponse
import com.lorrotor.homgar.api.http.response.SearchDeviceResponse
import com.lorrotor.homgar.api.http.response.SendContentResponse
import com.lorrotor.homgar.api.http.response.SmartIrrPlanTypeResponse
import com.lorrotor.homgar.api.http.response.SmartSceneLogResponse
import com.lorrotor.homgar.api.http.response.SmartSceneQueryResponse
import com.lorrotor.homgar.api.http.response.SoftUpdateResponse
import com.lorrotor.homgar.api.http.response.SoftUpdateResultResponse
import com.lorrotor.homgar.api.http.response.SubscribeResponse
import com.lorrotor.homgar.api.http.response.TimezoneResponse
import com.lorrotor.homgar.api.http.response.TokenResponse
import com.lorrotor.homgar.api.http.response.UpgradeResponse
import com.lorrotor.homgar.api.http.response.base.BaseCodeResponse
import com.lorrotor.homgar.api.http.response.base.BaseResponse
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AgreementUpdate
import com.lorrotor.homgar.bean.AliTokenBean
import com.lorrotor.homgar.bean.AliossFileNameBean
import com.lorrotor.homgar.bean.BackgroundListBean
import com.lorrotor.homgar.bean.BleSubDeviceBean
import com.lorrotor.homgar.bean.EventBean
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.bean.InviteHomeBean
import com.lorrotor.homgar.bean.LoginInfo
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.Member
import com.lorrotor.homgar.bean.MultipleDeviceStatus
import com.lorrotor.homgar.bean.QueryDeviceStatus
import com.lorrotor.homgar.bean.QueryWeatherInfo
import com.lorrotor.homgar.bean.SmartSpeakerBean
import com.lorrotor.homgar.bean.UnreadFeedbackBean
import com.lorrotor.homgar.bean.WeatherInfo

import io.reactivex.Observable
import java.util.ArrayList

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * This keeps Kotlin from writing wildcard types into the JVM signatures of these generic methods.
 * Retrofit reflects over those exact signatures when it picks converters and call adapters, so the
 * wildcards would change what it sees.
 */
@JvmSuppressWildcards
interface HomgarClient {

    /**
     * 获取产品配置信息
     */
    @GET("/app/common/core/productModel")
    fun getDeviceModel(@Query(value = "version") version: String): Observable<ResponseBody>

    /**
     * 获取产品配置信息
     */
    @GET("/app/common/core/productModel/json")
    fun getDeviceModelJson(@Query(value = "version") version: String?): Observable<ResponseBody>

    /**
     * 根据条件获取时区
     */
    @GET("/app/common/core/timezone")
    fun getZoneByCondition(@Query(value = "version") version: String?): Observable<BaseResponse<TimezoneResponse>>

    /**
     * 用户登录
     */
    @POST("/auth/basic/app/login")
    fun login(@Body body: RequestBody): Observable<BaseResponse<LoginInfo>>

    /**
     * 手机号注册
     */
    @POST("/app/common/core/account/phone/register")
    fun phoneRegister(@Body body: RequestBody): Observable<BaseResponse<Any>>

    /**
     * 重置密码(手机号)
     */
    @POST("/app/common/core/account/phone/resetPassword")
    fun resetPasswordByPhone(@Body body: RequestBody): Observable<BaseResponse<Any>>

    /**
     * 邮箱注册
     */
    @POST("/app/common/core/account/email/register")
    fun emailRegister(@Body body: RequestBody): Observable<BaseResponse<Any>>

    /**
     * 重置密码(邮箱)
     */
    @POST("/app/common/core/account/email/resetPassword")
    fun resetPasswordByEmail(@Body body: RequestBody): Observable<BaseResponse<Any>>

    /**
     * 用户登出
     */
    @POST("/auth/basic/app/logOut")
    fun logout(): Observable<BaseResponse<Any>>

    /**
     * 发送注册邮箱验证码
     */
    @POST("/app/common/core/email/manual/captcha")
    fun getRegisterSendContent(@Body body: RequestBody): Observable<BaseResponse<SendContentResponse>>

    /**
     * A path that starts with a slash keeps only the scheme and host of the base URL and replaces
     * any path the base URL has. Most endpoints here are written that way.
     */
    @POST("/app/device/main/add")
    fun addDevice(@Body body: RequestBody): Observable<BaseResponse<AddMainDeviceResponse>>

    /**
     * This shares the /app/device/main/scanCode prefix with addDeviceByScancode below. Its payload
     * is untyped (Any), so callers can rely only on the envelope.
     */
    @POST("/app/device/main/scanCode/cancel")
    fun cancelAddDevice(@Body body: RequestBody): Observable<BaseResponse<Any>>

    @POST("/app/device/main/scanCode/add")
    fun addDeviceByScancode(@Body body: RequestBody): Observable<BaseResponse<AddMainDeviceByScanResponse>>

    /**
     * There is no leading slash, so Retrofit resolves this path relative to the base URL's own
     * path. With a base path of /x/, the request goes to /x/api/device/addVirtualDevice, whereas
     * slash-prefixed paths would drop the x segment.
     */
    @POST("api/device/addVirtualDevice")
    fun addVirtualDevice(@Body body: okhttp3.RequestBody): Observable<BaseResponse<AddVirtualDevice>>

    /**
     * scanDeviceCode, productDistribution and productGroupDistribution all parse into
     * AddDeviceConfigBean, so one consumer can handle the configuration whichever way it was
     * looked up.
     */
    @POST("/app/device/main/scan")
    fun scanDeviceCode(@Body body: RequestBody): Observable<BaseResponse<AddDeviceConfigBean>>

    /**
     * A null lang or modelCode is left out of the query string rather than sent empty, while
     * qrcodeVersion is non-null and always sent. For example, lang null, qrcodeVersion "2" and
     * modelCode 5 give ?qrcodeVersion=2&modelCode=5.
     */
    @GET("/app/product/distribution")
    fun productDistribution(
        @Query("lang") lang: String?,
        @Query("qrcodeVersion") qrcodeVersion: String,
        @Query("modelCode") modelCode: Int?,
    ): Observable<BaseResponse<AddDeviceConfigBean>>

    @GET("/app/productGroup/distribution")
    fun productGroupDistribution(
        @Query("lang") lang: String?,
        @Query("groupCode") groupCode: String?
    ): Observable<BaseResponse<AddDeviceConfigBean>>

    /**
     * The list is parsed directly into an ArrayList. A null type still sends the request, just
     * with no type parameter.
     */
    @GET("/app/defaultBackground")
    fun getBackgroundList(
        @Query("type") type: String?,
    ): Observable<BaseResponse<ArrayList<BackgroundListBean>>>

    @GET
    fun getLanguage(@Url url: String): Observable<ResponseBody>

    @GET("/app/member/user/getAppIotDevice")
    fun getDeviceSecret(): Observable<BaseResponse<AppIotResponse>>

    /**
     * APP端检测模块是否需要升级
     */
    @GET("/app/device/firmware/upgrade/info/v2")
    fun getDeviceSoftUpdate(
        @Query("mid") mid: String
    ): Observable<BaseResponse<SoftUpdateResponse>>

    /**
     * APP端检测模块是否需要升级
     */
    @GET("/app/device/sub/firmware/upgrade/info")
    fun getSubDeviceSoftUpdate(
        @Query("sid") sid: String
    ): Observable<BaseResponse<SoftUpdateResponse>>

    @GET
    fun getSubDeviceUpgradeFile(
        @Url url: String
    ): Observable<ResponseBody>

    /**
     * APP端升级模块
     */
    @GET("/app/device/firmware/upgrade/execute")
    fun doDeviceSoftUpdate(
        @Query("mid") mid: String,
        @Query("addr") addr: Int? = null
    ): Observable<BaseResponse<SoftUpdateResultResponse>>

    @GET("weather/images/{ver}/{weatherCode}/{weatherCodeName}.png")
    fun downloadWeatherPic(
        @Path("ver") ver: String,
        @Path("weatherCode") weatherCode: String,
        @Path("weatherCodeName") weatherCodeName: String,
    ): Observable<ResponseBody>

    /**
     * 天气查询
     */
    @GET("/weather/get")
    fun queryWeather(
        @Query(value = "accessKey") accessKey: String,
        @Query(value = "timestamp") timestamp: Long,
        @Query(value = "signatureNonce") signatureNonce: String,
        @Query(value = "signature") signature: String,
        @Query(value = "lat") lat: Int,
        @Query(value = "lon") lon: Int,
        @Query(value = "locationKey") locationKey: String,
        @Query(value = "ver") ver: String,
        @Query(value = "hours") hours: Int,
        @Query(value = "days") days: Int
    ): Observable<BaseCodeResponse<QueryWeatherInfo>>

    /**
     * Unlike queryWeather, which carries its signed values as query parameters, this call posts a
     * caller-built body. Both weather calls return the BaseCodeResponse envelope rather than
     * BaseResponse.
     */
    @POST("/weather/query")
    fun getWeather(@Body body: RequestBody): Observable<BaseCodeResponse<WeatherInfo>>

    /**
     * 发送手机验证码
     */
    @POST("/app/common/core/sms/send/code")
    fun sendPhoneCode(@Body body: RequestBody): Observable<BaseResponse<Any>>

    /**
     * 发送邮箱验证码
     */
    @POST("/app/common/core/email/send/code")
    fun sendEmailCode(@Body body: RequestBody): Observable<BaseResponse<Any>>

    /**
     * 校验手机验证码
     */
    @POST("/app/common/core/sms/verify/code")
    fun checkPhoneCode(@Body body: RequestBody): Observable<BaseResponse<Any>>

    /**
     * 校验邮箱验证码
     */
    @POST("/app/common/core/email/verify/code")
    fun checkEmailCode(@Body body: RequestBody): Observable<BaseResponse<Any>>

    /**
     * This posts to the verify counterpart of the manual captcha path used by
     * getRegisterSendContent. The result is untyped, so only the envelope's status is usable.
     */
    @POST("/app/common/core/email/verify/manual/captcha")
    fun checkRegisterEmail(@Body body: RequestBody): Observable<BaseResponse<Any>>

    /**
     * 更新设备
     */
    @POST("/app/device/main/update")
    fun setDevice(@Body body: RequestBody): Observable<BaseResponse<ParamVerResponse>>

    /**
     * This and queryRealTimeState both parse into RealtimeStateResponse, so one handler can read
     * the answer to either the subscribe path or the query path.
     */
    @POST("/app/device/subscribeRealtimeStatus")
    fun subscribeRealtimeStatus(@Body body: RequestBody): Observable<BaseResponse<RealtimeStateResponse>>

    @POST("/app/device/queryRealtimeStatus")
    fun queryRealTimeState(@Body body: RequestBody): Observable<BaseResponse<RealtimeStateResponse>>

    @POST("/app/device/subscribeStatus")
    fun subscribeStatus(@Body body: RequestBody): Observable<BaseResponse<SubscribeResponse>>

    @POST("/app/device/sub/notificationAddCheckedSdev")
    fun addBleDeviceForGateway(@Body body: RequestBody): Observable<BaseResponse<Any>>

    @POST("/app/device/reportRecord")
    fun reportRecord(@Body body: RequestBody): Observable<BaseResponse<Any>>

    @POST("/app/device/sub/search")
    fun searchSubDevice(@Body body: RequestBody): Observable<BaseResponse<SearchDeviceResponse>>

    @POST("/app/device/sub/cancelSearch")
    fun cancelSearchSubDevice(@Body body: RequestBody): Observable<BaseResponse<Any>>

    /**
     * A plain GET with mid as the only query parameter. The result is parsed straight into an
     * ArrayList of BleSubDeviceBean.
     */
    @GET("/app/device/sub/bluetoothPairingList")
    fun getBleSearchResult(@Query("mid") mid: String): Observable<BaseResponse<ArrayList<BleSubDeviceBean>>>

    @POST("/app/device/sub/bluetoothChangeConn")
    fun changeBleDeviceConn(@Body body: RequestBody): Observable<BaseResponse<ParamVerResponse>>

    @POST("/app/device/main/addBluetoothDevice")
    fun addBleMainDevice(@Body body: RequestBody): Observable<BaseResponse<AddMainDeviceResponse>>

    @POST("/app/device/sub/addBluetoothDevice")
    fun addBleSubDevice(@Body body: RequestBody): Observable<BaseResponse<AddBleSubDeviceResponse>>

    @POST("/app/device/sub/replaceBluetoothDevice")
    fun replaceBleSubDevice(@Body body: RequestBody): Observable<BaseResponse<AddBleSubDeviceResponse>>

    /**
     * The 2.0.4 segment is a literal part of the path, not a parameter, so pointing at a different
     * one means editing this annotation.
     */
    @POST("/app/device/iotAttributeKv/2.0.4/reportProperty")
    fun reportBleAttribute(@Body body: RequestBody): Observable<BaseResponse<Any>>

    @POST("/app/device/multipleDeviceStatus")
    fun multipleDeviceStatus(@Body body: RequestBody): Observable<BaseResponse<ArrayList<MultipleDeviceStatus>>>

    @GET("/app/device/getDeviceStatus")
    fun getDeviceState(@Query("mid") mid: String): Observable<BaseResponse<QueryDeviceStatus>>

    /**
     * This sends its argument under the hid query key and expects a single MainDevice.
     * getDevicesByHid uses the same key but expects a list.
     */
    @GET("/app/device/getDeviceByMid")
    fun getDevicesByMid(@Query("hid") hid: String): Observable<BaseResponse<MainDevice>>

    @POST("/app/device/coap/state")
    fun uploadDeviceState(@Body body: RequestBody): Observable<BaseResponse<Any>>

    @POST("/app/device/reportEvent")
    fun submitSubDeviceEvent(@Body body: RequestBody): Observable<BaseResponse<Any>>

    @POST("/app/device/main/replace")
    fun changeDevice(@Body body: RequestBody): Observable<BaseResponse<ParamVerResponse>>

    @GET("/app/common/core/agreement")
    fun agreementCheck(): Observable<BaseResponse<AgreementUpdate>>

    /**
     * setDeviceModeDP and setDeviceMode post to different control paths but share ControlResponse
     * as their result type.
     */
    @POST("/app/device/controlWorkModeDP")
    fun setDeviceModeDP(@Body body: RequestBody): Observable<BaseResponse<ControlResponse>>

    @POST("/app/device/controlWorkMode")
    fun setDeviceMode(@Body body: RequestBody): Observable<BaseResponse<ControlResponse>>

    @POST("/app/device/sub/batchDeviceDelay")
    fun batchDeviceDelay(@Body body: RequestBody): Observable<BaseResponse<ParamVerResponse>>

    /**
     * Like the other device, room and scene update and delete calls here, this returns
     * ParamVerResponse rather than an untyped payload.
     */
    @POST("/app/device/sub/deleteSubDevice")
    fun deleteSubDevice(@Body body: RequestBody): Observable<BaseResponse<ParamVerResponse>>

    /**
     * Creating a home returns the whole Home object, while setHome below returns only
     * ParamVerResponse.
     */
    @POST("/app/member/appHome/create")
    fun createHome(@Body body: RequestBody): Observable<BaseResponse<Home>>

    @POST("/app/member/appHome/room/create")
    fun addRoom(@Body body: RequestBody): Observable<BaseResponse<AddRoomResponse>>

    @POST("/app/member/appHome/update")
    fun setHome(@Body body: RequestBody): Observable<BaseResponse<ParamVerResponse>>

    @POST("/app/member/appHome/room/update")
    fun setRoom(@Body body: RequestBody): Observable<BaseResponse<ParamVerResponse>>

    @GET("/app/member/appHome/get")
    fun getHome(@Query("hid") hid: String): Observable<BaseResponse<Home>>

    @GET("/app/member/appHome/be/invite/list")
    fun getInviteList(): Observable<BaseResponse<ArrayList<InviteHomeBean>>>

    @GET("/app/device/getDeviceByHid")
    fun getDevicesByHid(@Query("hid") hid: String): Observable<BaseResponse<ArrayList<MainDevice>>>

    @GET("/app/member/appHome/list")
    fun getHomeList(): Observable<BaseResponse<ArrayList<Home>>>

    /**
     * Deleting a home returns an untyped payload, unlike deleteRoom, which parses
     * ParamVerResponse.
     */
    @POST("/app/member/appHome/delete")
    fun deleteHome(@Body body: RequestBody): Observable<BaseResponse<Any>>

    @POST("/app/member/appHome/room/delete")
    fun deleteRoom(@Body body: RequestBody): Observable<BaseResponse<ParamVerResponse>>

    /**
     * The scene endpoints (delete, list, logPage, open) all embed the literal 2.0.5 segment in
     * their paths.
     */
    @POST("/app/scene/2.0.5/delete")
    fun deleteSmartScene(@Body body: RequestBody): Observable<BaseResponse<ParamVerResponse>>

    @POST("/app/member/appHome/member/right/update")
    fun setMemberRight(@Body body: RequestBody): Observable<BaseResponse<Any>>

    @POST("/app/member/appHome/owner/transfer")
    fun transferOwner(@Body body: RequestBody): Observable<BaseResponse<Any>>

    @POST("/app/member/appHome/member/delete")
    fun deleteMember(@Body body: RequestBody): Observable<BaseResponse<Any>>

    @POST("/app/member/appHome/invite/create")
    fun inviteMember(@Body body: RequestBody): Observable<BaseResponse<Any>>

    /**
     * Accepting an invitation parses JoinHomeResponse, whereas creating one through inviteMember
     * yields only the envelope.
     */
    @POST("/app/member/appHome/invite/accept")
    fun doInvite(@Body body: RequestBody): Observable<BaseResponse<JoinHomeResponse>>

    @POST("/app/member/appHome/quit")
    fun quitHome(@Body body: RequestBody): Observable<BaseResponse<Any>>

    @POST("/app/device/main/delete")
    fun deleteDevice(@Body body: RequestBody): Observable<BaseResponse<ParamVerResponse>>

    @GET("/app/member/appHome/member/list")
    fun getMemberList(@Query("hid") hid: String): Observable<BaseResponse<ArrayList<Member>>>

    @GET("/app/device/sub/getPlanType")
    fun getPlanType(): Observable<BaseResponse<ArrayList<SmartIrrPlanTypeResponse>>>

    @POST("/app/device/sub/update")
    fun setSubDevice(@Body body: RequestBody): Observable<BaseResponse<ParamVerResponse>>

    /**
     * Deletes uploaded files (a DeleteFileRequest body: their paths). No file names this path; it
     * sits beside the other OSS file calls.
     */
    @POST("/app/common/aliyun/oss/file/delete")
    fun deleteFile(@Body body: RequestBody): Observable<BaseResponse<Any>>

    /**
     * This and aliyunOssLogFileName target the same path. Each method builds its own request, so
     * the log variant differs only by adding the fileName query parameter.
     */
    @GET("/app/common/aliyun/oss/objectKey/get")
    fun aliyunOssFileName(
        @Query("ext") ext: String,
        @Query("businessCode") businessCode: String
    ): Observable<BaseResponse<AliossFileNameBean>>

    /**
     * Query parameters are added in declaration order, so ext "txt", fileName "f" and businessCode
     * "b" give ?ext=txt&fileName=f&businessCode=b.
     */
    @GET("/app/common/aliyun/oss/objectKey/get")
    fun aliyunOssLogFileName(
        @Query("ext") ext: String,
        @Query("fileName") fileName: String,
        @Query("businessCode") businessCode: String
    ): Observable<BaseResponse<AliossFileNameBean>>

    @POST("/app/member/user/setPassword")
    fun setPassword(@Body body: RequestBody): Observable<BaseResponse<Any>>

    /**
     * Among the user-setting calls, only this one parses a typed payload (LogResponse); the
     * password and binding checks below return Any.
     */
    @POST("/app/member/user/info/set")
    fun setUser(@Body body: RequestBody): Observable<BaseResponse<LogResponse>>

    @POST("/app/member/user/account/verify/password")
    fun accountVerifyPassword(@Body body: RequestBody): Observable<BaseResponse<Any>>

    @POST("/app/member/user/bind/sms/verify/code")
    fun bindSmsVerify(@Body body: RequestBody): Observable<BaseResponse<Any>>

    @POST("/app/member/user/bind/email/verify/code")
    fun bindEmailVerify(@Body body: RequestBody): Observable<BaseResponse<Any>>

    /**
     * There is no leading slash, so this resolves under the base URL's path, as do upgradeCheck
     * and getLanguageConfig.
     */
    @GET("app/maintenance")
    fun getMaintenance(): Observable<BaseResponse<MaintenanceResponse>>

    @POST("/app/device/notificationSubDevice")
    fun notificationSubDevice(@Body body: RequestBody): Observable<BaseResponse<Any>>

    /**
     * Both arguments are non-null, so appType and versionName are always present in the query
     * string.
     */
    @GET("app/common/core/software/newversion/get")
    fun upgradeCheck(
        @Query("appType") appType: Int, @Query("versionName") versionName: String
    ): Observable<BaseResponse<UpgradeResponse>>

    @POST("/app/common/aliyun/sts/tokens")
    fun aliyunTokens(): Observable<BaseResponse<AliTokenBean>>

    @GET("/app/common/core/getLanguage")
    fun getLanguageList(): Observable<BaseResponse<LanguageResponse>>

    @GET("app/common/core/applang")
    fun getLanguageConfig(): Observable<BaseResponse<LangConfigResponse>>

    /**
     * The refreshed tokens come back as TokenResponse, and keeping them is up to the caller
     * because the interface holds no state.
     */
    @POST("/auth/basic/app/token/refresh")
    fun refreshToken(@Body body: RequestBody): Observable<BaseResponse<TokenResponse>>

    @GET("/app/scene/2.0.5/list")
    fun getSmartSceneList(@Query("hid") hid: String): Observable<BaseResponse<ArrayList<SmartSceneQueryResponse>>>

    /**
     * Kotlin callers may omit the defaulted arguments; the generated default-argument helper fills
     * them in before Retrofit's proxy is called. That means pageNum goes out as 0 while null
     * values are dropped. For example, appCode "a", hid "h" and pageSize 20 give
     * ?appCode=a&hid=h&pageNum=0&pageSize=20. Java callers must pass all nine arguments.
     */
    @GET("/app/scene/2.0.5/logPage")
    fun getSmartLog(
        @Query("appCode") appCode: String,
        @Query("begin") begin: Long? = null,
        @Query("end") end: Long? = null,
        @Query("hid") hid: String,
        @Query("order") order: String? = null,
        @Query("orderProp") orderProp: String? = null,
        @Query("pageNum") pageNum: Int = 0,
        @Query("pageSize") pageSize: Int,
        @Query("sceneMainId") sceneMainId: Int? = null
    ): Observable<BaseResponse<SmartSceneLogResponse>>

    /**
     * Enabling a scene returns ParamVerResponse, the same as deleteSmartScene.
     */
    @POST("/app/scene/2.0.5/open")
    fun enableSmartScene(@Body body: RequestBody): Observable<BaseResponse<ParamVerResponse>>

    @GET("/app/voiceList")
    fun getSmartSpeakerList(): Observable<BaseResponse<ArrayList<SmartSpeakerBean>>>

    @GET("/app/common/core/dict")
    fun getDict(): Observable<BaseResponse<DictResponse>>

    @GET("/app/common/core/account/customerServiceEmail")
    fun customerServiceEmail(): Observable<BaseResponse<EmailResponse>>

    @POST("/app/member/user/thirdUnbind")
    fun userthirdUnbind(@Body body: RequestBody): Observable<BaseResponse<Any>>

    @POST("/app/member/user/delete")
    fun deleteAccount(@Body body: RequestBody): Observable<BaseResponse<Any>>

    /**
     * Only hid and size are required. The other six filters default to null and are dropped when
     * unset, and the query follows declaration order. For example, hid "h", size 10 and code 3
     * give ?code=3&hid=h&size=10.
     */
    @GET("/app/device/event/list")
    fun getDeviceEventList(
        @Query("addr") addr: Int? = null,
        @Query("begin") begin: Long? = null,
        @Query("code") code: Int? = null,
        @Query("end") end: Long? = null,
        @Query("hid") hid: String,
        @Query("mid") mid: String? = null,
        @Query("port") port: Int? = null,
        @Query("size") size: Int
    ): Observable<BaseResponse<ArrayList<EventBean>>>

    /**
     * There is no leading slash, so this lands under the base URL's path, like addVirtualDevice.
     */
    @POST("api/app/exception/save")
    fun reportException(@Body body: okhttp3.RequestBody): Observable<BaseResponse<Any>>

    @GET("/app/feedback/unread")
    fun getUnreadFeedbackList(): Observable<BaseResponse<ArrayList<UnreadFeedbackBean>>>

    /**
     * This parses the result into a list of RecentDataResponse, whereas getRecordData below
     * returns its body raw.
     */
    @POST("/app/iot/log/getRecentData")
    fun getRecentData(@Body body: RequestBody): Observable<BaseResponse<ArrayList<RecentDataResponse>>>

    @POST("/app/iot/log/getRecordData")
    fun getRecordData(@Body body: RequestBody): Observable<ResponseBody>
}

package model

import com.lorrotor.homgar.constant.ProductModel

/**
 * Product and model codes the add-device and device screens compare against, under the names
 * those screens use. Names that ProductModel also holds share its numbers; the others follow this
 * build's own numbering (see ProductModel).
 */
object DeviceModels {

    /**
     * One product's codes: pCode, pcode, code, value and int give its product code; modelCode,
     * typeCode and type its model code (the same number where a name has no model of its own).
     */
    class ModelCode(val pCode: Int, val modelCode: Int = pCode) {
        constructor(model: ProductModel.DeviceModel) : this(model.pCode, model.modelCode)

        val pcode: Int get() = pCode
        val code: Int get() = pCode
        val typeCode: Int get() = modelCode
        val type: Int get() = modelCode
        val value: Int get() = pCode
        val int: Int get() = pCode

        fun productCode(): Int = pCode
    }

    @JvmField
    val CONTROL_CENTER = ModelCode(ProductModel.CONTROL_CENTER.pCode)
    @JvmField
    val DEFAULT_IMAGE_DEVICE = ModelCode(3002)
    @JvmField
    val DEFAULT_IMAGE_DEVICE_2 = ModelCode(3003)
    @JvmField
    val DeviceTypeAp = ModelCode(3004)
    @JvmField
    val DeviceTypeApFlashing = ModelCode(3005)
    @JvmField
    val DeviceTypeHwg004Wrf = ModelCode(3006)
    @JvmField
    val DeviceTypeHwg023Wrf = ModelCode(3007)
    @JvmField
    val dualValve = ModelCode(3008)
    @JvmField
    val dualValveController = ModelCode(3009)
    @JvmField
    val dualValveVariant = ModelCode(3010)
    @JvmField
    val flashingApGatewayOne = ModelCode(3011)
    @JvmField
    val flashingApGatewayTwo = ModelCode(3012)
    @JvmField
    val GATEWAY = ModelCode(ProductModel.HWG007FRF)
    @JvmField
    val GATEWAY_V2 = ModelCode(3014)
    @JvmField
    val GREEN_GATEWAY = ModelCode(3015)
    @JvmField
    val GREEN_GATEWAY_2 = ModelCode(3016)
    @JvmField
    val GREEN_LED_GATEWAY = ModelCode(3017)
    @JvmField
    val GREEN_LED_GATEWAY_2 = ModelCode(3018)
    @JvmField
    val HCS021 = ModelCode(ProductModel.HCS021FRF)
    @JvmField
    val HINT_ONLY_CHILD = ModelCode(3020)
    @JvmField
    val HTP115FRF = ModelCode(ProductModel.HTP115FRF)
    @JvmField
    val hwg004Device = ModelCode(3022)
    @JvmField
    val hwg004Gateway = ModelCode(3023)
    @JvmField
    val HWG004WRF = ModelCode(ProductModel.HWG004WRF)
    @JvmField
    val hwg023Gateway = ModelCode(3025)
    @JvmField
    val HWG023WRF = ModelCode(3026)
    @JvmField
    val hws388DeviceOne = ModelCode(3027)
    @JvmField
    val hws388DeviceThree = ModelCode(3028)
    @JvmField
    val hws388DeviceTwo = ModelCode(3029)
    @JvmField
    val HWS388WRF = ModelCode(ProductModel.HWS388WRF.pCode)
    @JvmField
    val HWS388WRF_2 = ModelCode(3031)
    @JvmField
    val IMAGE_GATEWAY = ModelCode(3032)
    @JvmField
    val IMAGE_GATEWAY_2 = ModelCode(3033)
    @JvmField
    val IMAGE_GATEWAY_3 = ModelCode(3034)
    @JvmField
    val IMAGE_GATEWAY_4 = ModelCode(3035)
    @JvmField
    val legacyVolumeController = ModelCode(3036)
    @JvmField
    val MODEL_MATCHED_CHILD = ModelCode(3037)
    @JvmField
    val noVolumeController = ModelCode(3038)
    @JvmField
    val primaryPumpModel = ModelCode(3039)
    @JvmField
    val PUMP = ModelCode(ProductModel.HTP115FRF)
    @JvmField
    val pump = ModelCode(ProductModel.HTP115FRF)
    @JvmField
    val SECOND_SENSOR = ModelCode(ProductModel.HCS021FRF)
    @JvmField
    val SECOND_SOIL_SENSOR = ModelCode(ProductModel.HCS021FRF)
    @JvmField
    val secondaryPumpModel = ModelCode(3044)
    @JvmField
    val SENSOR_014 = ModelCode(3045)
    @JvmField
    val SENSOR_015 = ModelCode(3046)
    @JvmField
    val SENSOR_0530 = ModelCode(ProductModel.HCS0530THO)
    @JvmField
    val SENSOR_0530_2 = ModelCode(3048)
    @JvmField
    val SENSOR_666 = ModelCode(ProductModel.HCS666FRF_X)
    @JvmField
    val SENSOR_GATEWAY = ModelCode(ProductModel.SENSOR_GATEWAY.pCode)
    @JvmField
    val SENSOR_HUB = ModelCode(ProductModel.SENSOR_HUB.pCode)
    @JvmField
    val sharedSensorModel = ModelCode(3052)
    @JvmField
    val singleValve = ModelCode(3053)
    @JvmField
    val SMART_003 = ModelCode(ProductModel.HCS003FRF)
    @JvmField
    val SMART_005 = ModelCode(ProductModel.HCS005FRF)
    @JvmField
    val SMART_008 = ModelCode(ProductModel.HCS008FRF)
    @JvmField
    val SMART_012 = ModelCode(ProductModel.HCS012ARF)
    @JvmField
    val SMART_021 = ModelCode(ProductModel.HCS021FRF)
    @JvmField
    val SMART_103W = ModelCode(3059)
    @JvmField
    val SMART_103W_2 = ModelCode(3060)
    @JvmField
    val SMART_103W_3 = ModelCode(3061)
    @JvmField
    val SMART_203 = ModelCode(3062)
    @JvmField
    val SMART_666 = ModelCode(ProductModel.HCS666FRF_X)
    @JvmField
    val SMART_666_2 = ModelCode(3064)
    @JvmField
    val SMART_999 = ModelCode(ProductModel.HCS999FRF)
    @JvmField
    val SMART_999_2 = ModelCode(3066)
    @JvmField
    val SOIL_SENSOR = ModelCode(ProductModel.HCS005FRF)
    @JvmField
    val SUBDEVICE_003 = ModelCode(ProductModel.HCS003FRF)
    @JvmField
    val SUBDEVICE_004 = ModelCode(ProductModel.HWG004WRF_SOCKET)
    @JvmField
    val SUBDEVICE_005 = ModelCode(ProductModel.HCS005FRF)
    @JvmField
    val SUBDEVICE_008 = ModelCode(ProductModel.HCS008FRF)
    @JvmField
    val SUBDEVICE_010 = ModelCode(3072)
    @JvmField
    val SUBDEVICE_012 = ModelCode(ProductModel.HCS012ARF)
    @JvmField
    val SUBDEVICE_103W = ModelCode(3074)
    @JvmField
    val SUBDEVICE_103W_2 = ModelCode(3075)
    @JvmField
    val SUBDEVICE_103W_3 = ModelCode(3076)
    @JvmField
    val SUBDEVICE_115 = ModelCode(ProductModel.HTP115FRF)
    @JvmField
    val SUBDEVICE_203 = ModelCode(3078)
    @JvmField
    val SUBDEVICE_666 = ModelCode(ProductModel.HCS666FRF_X)
    @JvmField
    val SUBDEVICE_666_2 = ModelCode(3080)
    @JvmField
    val SUBDEVICE_999 = ModelCode(ProductModel.HCS999FRF)
    @JvmField
    val SUBDEVICE_999_2 = ModelCode(3082)
    @JvmField
    val SubDeviceHwg004Wrf = ModelCode(ProductModel.HWG004WRF_SOCKET)
    @JvmField
    val SubDeviceHws388Extra = ModelCode(3084)
    @JvmField
    val SubDeviceHws388Primary = ModelCode(3085)
    @JvmField
    val SubDeviceHws388Secondary = ModelCode(3086)
    @JvmField
    val URL_IMAGE_DEVICE = ModelCode(3087)
    @JvmField
    val URL_IMAGE_DEVICE_2 = ModelCode(3088)
    @JvmField
    val URL_IMAGE_DEVICE_3 = ModelCode(3089)
    @JvmField
    val VD201 = ModelCode(ProductModel.VD201.pCode)

    private val gatewayCodes by lazy {
        setOf(
            GATEWAY.code, GATEWAY_V2.code, HWG004WRF.code, HWG023WRF.code, SENSOR_GATEWAY.code, IMAGE_GATEWAY.code,
            IMAGE_GATEWAY_2.code, IMAGE_GATEWAY_3.code, IMAGE_GATEWAY_4.code, GREEN_GATEWAY.code, GREEN_GATEWAY_2.code,
            GREEN_LED_GATEWAY.code, GREEN_LED_GATEWAY_2.code
        )
    }

    private val soilSensorCodes by lazy { setOf(SOIL_SENSOR.code, SECOND_SOIL_SENSOR.code) }

    /** A gateway (type or model code), which is added on its own. */
    @JvmStatic
    fun isGateway(code: Int?): Boolean = code in gatewayCodes || ProductModel.isGatewayModelCode(code)

    /** A soil sensor product that a controller port can be bound to. */
    @JvmStatic
    fun isSoilSensor(pCode: Int?): Boolean = pCode in soilSensorCodes

    @JvmStatic
    fun isSoilSensorPanel(pCode: Int?): Boolean = isSoilSensor(pCode)

    /** The pump model. */
    @JvmStatic
    fun pumpDevice(): ModelCode = PUMP
}

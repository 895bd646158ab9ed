package product

import com.lorrotor.homgar.constant.ProductModel

/**
 * Product codes the device and style screens compare against, under the names those screens use.
 * Names that ProductModel also holds share its numbers; the others follow this build's own
 * numbering (see ProductModel).
 */
object ProductType {

    /** One product's codes: pCode and code give its product code, modelCode its model code. */
    class ModelCode(val pCode: Int, val modelCode: Int = pCode) {
        constructor(model: ProductModel.DeviceModel) : this(model.pCode, model.modelCode)

        val code: Int get() = pCode
    }

    @JvmField
    val CLIMATE_MODEL_01 = ModelCode(4001)
    @JvmField
    val CLIMATE_MODEL_02 = ModelCode(4002)
    @JvmField
    val CLIMATE_MODEL_05 = ModelCode(4003)
    @JvmField
    val CLIMATE_SENSOR = ModelCode(4004)
    @JvmField
    val CONTROLLER_HUB = ModelCode(4005)
    @JvmField
    val CONTROLLER_PUMP = ModelCode(4006)
    @JvmField
    val CONTROLLER_TIMER = ModelCode(4007)
    @JvmField
    val CONTROL_CENTER = ModelCode(ProductModel.CONTROL_CENTER.pCode)
    @JvmField
    val FIVE_STYLE_PRIMARY = ModelCode(4009)
    @JvmField
    val FIVE_STYLE_SECONDARY = ModelCode(4010)
    @JvmField
    val GATEWAY = ModelCode(ProductModel.HWG007FRF)
    @JvmField
    val GATEWAY_2 = ModelCode(ProductModel.GATEWAY_2.pCode)
    @JvmField
    val HUB = ModelCode(ProductModel.HUB.pCode)
    @JvmField
    val HUB_2 = ModelCode(4014)
    @JvmField
    val HWS388WRF_1 = ModelCode(4015)
    @JvmField
    val HWS388WRF_2 = ModelCode(4016)
    @JvmField
    val HWS388WRF_3 = ModelCode(4017)
    @JvmField
    val PANEL_PRIMARY = ModelCode(4018)
    @JvmField
    val PANEL_SECONDARY = ModelCode(4019)
    @JvmField
    val PRESET_IMAGE_MODEL_1 = ModelCode(4020)
    @JvmField
    val PRESET_IMAGE_MODEL_2 = ModelCode(4021)
    @JvmField
    val SECOND_SOIL_SENSOR = ModelCode(ProductModel.HCS021FRF)
    @JvmField
    val SENSOR_0530 = ModelCode(ProductModel.HCS0530THO)
    @JvmField
    val SENSOR_666 = ModelCode(ProductModel.HCS666FRF_X)
    @JvmField
    val SENSOR_TYPE_04 = ModelCode(4025)
    @JvmField
    val SENSOR_TYPE_06 = ModelCode(4026)
    @JvmField
    val SENSOR_TYPE_07 = ModelCode(4027)
    @JvmField
    val SIX_STYLE_PRIMARY = ModelCode(4028)
    @JvmField
    val SIX_STYLE_SECONDARY = ModelCode(4029)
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
    val SUBDEVICE_010 = ModelCode(4035)
    @JvmField
    val SUBDEVICE_012 = ModelCode(ProductModel.HCS012ARF)
    @JvmField
    val SUBDEVICE_103W = ModelCode(4037)
    @JvmField
    val SUBDEVICE_103W_2 = ModelCode(4038)
    @JvmField
    val SUBDEVICE_103W_3 = ModelCode(4039)
    @JvmField
    val SUBDEVICE_115 = ModelCode(ProductModel.HTP115FRF)
    @JvmField
    val SUBDEVICE_203 = ModelCode(4041)
    @JvmField
    val SUBDEVICE_666 = ModelCode(ProductModel.HCS666FRF_X)
    @JvmField
    val SUBDEVICE_666_2 = ModelCode(4043)
    @JvmField
    val SUBDEVICE_999 = ModelCode(ProductModel.HCS999FRF)
    @JvmField
    val SUBDEVICE_999_2 = ModelCode(4045)
    @JvmField
    val UNCOUNTED_SUB_DEVICE = ModelCode(4046)
    @JvmField
    val WEATHER_SENSOR_V2 = ModelCode(4047)
    @JvmField
    val WEATHER_STATION = ModelCode(ProductModel.WEATHER_STATION.pCode)
    @JvmField
    val WEATHER_STATION_2 = ModelCode(ProductModel.WEATHER_STATION_2.pCode)
    @JvmField
    val WEATHER_STATION_3 = ModelCode(4050)
    @JvmField
    val WEATHER_STATION_V7 = ModelCode(ProductModel.WEATHER_STATION_V7.pCode)

    private val sensorCodes by lazy { setOf(CLIMATE_SENSOR.pCode, SECOND_SOIL_SENSOR.pCode, SENSOR_0530.pCode, SENSOR_666.pCode, SENSOR_TYPE_04.pCode, SENSOR_TYPE_06.pCode, SENSOR_TYPE_07.pCode, SOIL_SENSOR.pCode, WEATHER_SENSOR_V2.pCode) }

    /** A sensor product (soil, climate, weather …). */
    @JvmStatic
    fun isSensor(pCode: Int?): Boolean = pCode in sensorCodes || ProductModel.isShortStatusModel(pCode)

    /** Gateways that take sub devices without the per-function controller limit. */
    @JvmStatic
    fun ignoresControllerLimit(modelCode: Int?): Boolean = ProductModel.usesDefaultSensorNum(modelCode)
}

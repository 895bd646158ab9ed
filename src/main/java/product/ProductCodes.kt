package product

import com.lorrotor.homgar.constant.ProductModel

/**
 * Product and model codes the add-device and device screens compare against, under the names
 * those screens use. Names that ProductModel also holds share its numbers; the others follow this
 * build's own numbering (see ProductModel).
 */
object ProductCodes {

    /** One product's code; pCode, pcode, code, modelCode, typeCode, type, value and int all give it. */
    class ModelCode(val pCode: Int) {
        val pcode: Int get() = pCode
        val code: Int get() = pCode
        val modelCode: Int get() = pCode
        val typeCode: Int get() = pCode
        val type: Int get() = pCode
        val value: Int get() = pCode
        val int: Int get() = pCode

        fun productCode(): Int = pCode
    }

    @JvmField
    val CONTROLLER = ModelCode(ProductModel.CONTROLLER.pCode)
    @JvmField
    val CONTROLLER_B = ModelCode(2002)
    @JvmField
    val CONTROLLER_C = ModelCode(ProductModel.CONTROLLER_C.pCode)
    @JvmField
    val CONTROLLER_D = ModelCode(2004)
    @JvmField
    val GATEWAY = ModelCode(ProductModel.GATEWAY.pCode)
    @JvmField
    val GATEWAY_B = ModelCode(2006)
    @JvmField
    val HCC018FRF = ModelCode(2007)
    @JvmField
    val HCS003FRF = ModelCode(2008)
    @JvmField
    val HCS008FRF = ModelCode(ProductModel.HCS008FRF.pCode)
    @JvmField
    val HCS012ARF = ModelCode(2010)
    @JvmField
    val HCS0528ARF = ModelCode(2011)
    @JvmField
    val HCS0530THO = ModelCode(2012)
    @JvmField
    val HCS666FRF_X = ModelCode(ProductModel.HCS666FRF_X.pCode)
    @JvmField
    val HCS999FRF = ModelCode(ProductModel.HCS999FRF.pCode)
    @JvmField
    val HCS999FRF_B = ModelCode(2015)
    @JvmField
    val HCS999FRF_P = ModelCode(ProductModel.HCS999FRF_P.pCode)
    @JvmField
    val HCS999FRF_P_B = ModelCode(2017)
    @JvmField
    val HTP115FRF = ModelCode(2018)
    @JvmField
    val HWG004WRF = ModelCode(ProductModel.HWG004WRF.pCode)
    @JvmField
    val HWS019WRF_V2 = ModelCode(2020)
    @JvmField
    val HWS388WRF_V7 = ModelCode(ProductModel.HWS388WRF_V7.pCode)
    @JvmField
    val IRRIGATION = ModelCode(2022)
    @JvmField
    val IRRIGATION_VARIANT = ModelCode(2023)
    @JvmField
    val MULTI_PORT_CONTROLLER = ModelCode(2024)
    @JvmField
    val SECOND_SENSOR = ModelCode(2025)
    @JvmField
    val SENSOR = ModelCode(2026)
    @JvmField
    val SINGLE_PORT_CONTROLLER = ModelCode(2027)
    @JvmField
    val TI_CORE_CONTROLLER = ModelCode(2028)
    @JvmField
    val V7_WEATHER_STATION = ModelCode(2029)
    @JvmField
    val VD201 = ModelCode(ProductModel.VD201.pCode)
    @JvmField
    val WIND_SENSOR = ModelCode(2031)
    @JvmField
    val WIND_SENSOR_VARIANT = ModelCode(2032)
}

package product

import com.lorrotor.homgar.constant.ProductModel

/**
 * Product and model codes the add-device and device screens compare against, under the names
 * those screens use. Names that ProductModel also holds share its numbers; the others follow this
 * build's own numbering (see ProductModel).
 */
object ProductCodes {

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
    val CONTROLLER = ModelCode(ProductModel.HTV103FRF)
    @JvmField
    val CONTROLLER_B = ModelCode(2002)
    @JvmField
    val CONTROLLER_C = ModelCode(ProductModel.CONTROLLER_C.pCode)
    @JvmField
    val CONTROLLER_D = ModelCode(2004)
    @JvmField
    val GATEWAY = ModelCode(ProductModel.HWG007FRF)
    @JvmField
    val GATEWAY_B = ModelCode(2006)
    @JvmField
    val HCC018FRF = ModelCode(ProductModel.HCC018FRF)
    @JvmField
    val HCS003FRF = ModelCode(ProductModel.HCS003FRF)
    @JvmField
    val HCS008FRF = ModelCode(ProductModel.HCS008FRF)
    @JvmField
    val HCS012ARF = ModelCode(ProductModel.HCS012ARF)
    @JvmField
    val HCS0528ARF = ModelCode(ProductModel.HCS0528ARF)
    @JvmField
    val HCS0530THO = ModelCode(ProductModel.HCS0530THO)
    @JvmField
    val HCS666FRF_X = ModelCode(ProductModel.HCS666FRF_X)
    @JvmField
    val HCS999FRF = ModelCode(ProductModel.HCS999FRF)
    @JvmField
    val HCS999FRF_B = ModelCode(2015)
    @JvmField
    val HCS999FRF_P = ModelCode(ProductModel.HCS999FRF_P)
    @JvmField
    val HCS999FRF_P_B = ModelCode(2017)
    @JvmField
    val HIS019WRF_V3 = ModelCode(ProductModel.HIS019WRF_V3)
    @JvmField
    val HTP115FRF = ModelCode(ProductModel.HTP115FRF)
    @JvmField
    val HWG004WRF = ModelCode(ProductModel.HWG004WRF_SOCKET)
    @JvmField
    val HWS019WRF_V2 = ModelCode(ProductModel.HWS019WRF_V2)
    @JvmField
    val HWS388WRF_V7 = ModelCode(ProductModel.HWS388WRF_V7)
    @JvmField
    val IRRIGATION = ModelCode(2022)
    @JvmField
    val IRRIGATION_VARIANT = ModelCode(2023)
    @JvmField
    val MULTI_PORT_CONTROLLER = ModelCode(2024)
    @JvmField
    val SECOND_SENSOR = ModelCode(ProductModel.HCS021FRF)
    @JvmField
    val SENSOR = ModelCode(ProductModel.HCS005FRF)
    @JvmField
    val SINGLE_PORT_CONTROLLER = ModelCode(2027)
    @JvmField
    val TI_CORE_CONTROLLER = ModelCode(ProductModel.HTV0537FRF)
    @JvmField
    val V7_WEATHER_STATION = ModelCode(2029)
    @JvmField
    val VD201 = ModelCode(ProductModel.VD201.pCode)
    @JvmField
    val WIND_SENSOR = ModelCode(2031)
    @JvmField
    val WIND_SENSOR_VARIANT = ModelCode(2032)
}

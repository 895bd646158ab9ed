package product

import com.lorrotor.homgar.constant.ProductModel

/**
 * Product codes the plan and device screens compare against (pCode, modelCode and code all give
 * the number ProductModel holds for the same name).
 */
object ProductCode {
    @JvmField
    val CONTROLLER = ProductCodes.ModelCode(ProductModel.CONTROLLER.pCode)

    @JvmField
    val CONTROLLER_2 = ProductCodes.ModelCode(ProductModel.CONTROLLER_2.pCode)

    @JvmField
    val CONTROLLER_3 = ProductCodes.ModelCode(ProductModel.CONTROLLER_3.pCode)

    @JvmField
    val CONTROLLER_4 = ProductCodes.ModelCode(ProductModel.CONTROLLER_4.pCode)

    @JvmField
    val HWS388WRF = ProductCodes.ModelCode(ProductModel.HWS388WRF.pCode)

    @JvmField
    val PUMP = ProductCodes.ModelCode(ProductModel.PUMP.pCode)

    @JvmField
    val TIMER = ProductCodes.ModelCode(ProductModel.TIMER.pCode)

    @JvmField
    val TIMER_2 = ProductCodes.ModelCode(ProductModel.TIMER_2.pCode)

    @JvmField
    val WEATHER_STATION_V2 = ProductCodes.ModelCode(ProductModel.WEATHER_STATION_V2.pCode)

    @JvmField
    val WEATHER_STATION_V7 = ProductCodes.ModelCode(ProductModel.WEATHER_STATION_V7.pCode)

}

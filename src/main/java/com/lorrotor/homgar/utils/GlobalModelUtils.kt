/*
 * Holds the app's device-model catalogue and product-column tree in shared companion lists, and
 * answers lookups over them by model code, product code, name or column code. Apart from what
 * saveProductColumns fills, no code here adds to the lists. saveProductColumns derives
 * distributionModels from deviceModels, so deviceModels has to be loaded before it runs. Most
 * lookups scan a list in order and return the first match, while the get methods hand out shallow
 * copies, so adding to or removing from a copy leaves the shared list unchanged. Some lookups
 * write back into the models they find (modelCodeArray, model), so those objects are shared
 * mutable state.
 */
package com.lorrotor.homgar.utils

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.DeviceGroup
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ProductColumn
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.constant.ProductModel.DeviceModel
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import app.device.ResultHandler
import app.text.Logger
import app.text.PreferenceDelegate

import io.reactivex.internal.operators.observable.ObservableCreate
/**
 * Constructing one makes it the shared mInstance; all catalogue data and lookups live in the
 * companion and need no instance.
 */
class GlobalModelUtils {
    /**
     * Every construction replaces the shared instance and builds a ObservableCreate with handler code 13.
     */
    init {
        mInstance = this
        ObservableCreate<Any?>(ResultHandler(this, 13))
    }

    companion object {
        /**
         * Set by every construction and created on demand by reinitialize; nothing here clears it.
         */
        var mInstance: GlobalModelUtils? = null
        @JvmField
        val mLock = Any()
        /**
         * The last column list given to saveProductColumns, after grouping;
         * findProductColumnByCode searches it.
         */
        @JvmField
        val productColumnCache: ArrayList<ProductColumn> = ArrayList()
        /**
         * Columns with an empty parentId, in grouped order, rebuilt by saveProductColumns and read
         * only through the copy getRootProductColumns returns.
         */
        private val rootProductColumns: ArrayList<ProductColumn> = ArrayList()
        /**
         * Models with hasDistribution whose productColumn matches a saved column, in column order;
         * a model appears once per matching column, so two columns with the same code list it
         * twice.
         */
        @JvmField
        val distributionModels = ArrayList<DeviceModel>()
        @JvmField
        val deviceModels = ArrayList<DeviceModel>()
        @JvmField
        val hubModels = ArrayList<DeviceModel>()
        @JvmField
        val mainModels = ArrayList<DeviceModel>()
        @JvmField
        val mainProductModels = ArrayList<DeviceModel>()
        @JvmField
        val childProductModels = ArrayList<DeviceModel>()
        @JvmField
        val pendingModels = ArrayList<DeviceModel>()
        @JvmField
        val sceneModels = ArrayList<DeviceModel>()
        @JvmField
        val ruleModels = ArrayList<DeviceModel>()
        @JvmField
        val visibleModels = ArrayList<DeviceModel>()
        @JvmField
        val otherModels = ArrayList<DeviceModel>()
        @JvmField
        val extraModels = ArrayList<DeviceModel>()
        @JvmField
        val cachedModels = ArrayList<DeviceModel>()
        @JvmField
        val hiddenModels = ArrayList<DeviceModel>()
        @JvmField
        val deviceGroups = ArrayList<DeviceGroup>()

        /**
         * Copies the model name from mainModels onto the seventeen preset models whose modelCode
         * and pCode both match. Each main model names at most the first matching preset, and if
         * two main models match one preset the later one's name stays; presets with no match keep
         * their name.
         */
        @JvmStatic
        fun updateModelNames() {
            val models = ArrayList<DeviceModel>()
            models.add(ProductModel.PRESET_MODEL_1)
            models.add(ProductModel.PRESET_MODEL_2)
            models.add(ProductModel.PRESET_MODEL_3)
            models.add(ProductModel.PRESET_MODEL_4)
            models.add(ProductModel.PRESET_MODEL_5)
            models.add(ProductModel.PRESET_MODEL_6)
            models.add(ProductModel.PRESET_MODEL_7)
            models.add(ProductModel.PRESET_MODEL_8)
            models.add(ProductModel.PRESET_MODEL_9)
            models.add(ProductModel.PRESET_MODEL_10)
            models.add(ProductModel.PRESET_MODEL_11)
            models.add(ProductModel.PRESET_MODEL_12)
            models.add(ProductModel.PRESET_MODEL_13)
            models.add(ProductModel.PRESET_MODEL_14)
            models.add(ProductModel.PRESET_MODEL_15)
            models.add(ProductModel.PRESET_MODEL_16)
            models.add(ProductModel.PRESET_MODEL_17)
            for (mainModel in mainModels) {
                for (model in models) {
                    if (mainModel.modelCode == model.modelCode && mainModel.pCode == model.pCode) {
                        model.model = mainModel.model
                        break
                    }
                }
            }
        }

        /**
         * Decides whether model can sit under the gateway device. The gateway's model code picks
         * candidate entries in mainModels, the first whose childRange holds any of model's codes
         * decides, and the match needs at least one RF band shared by the gateway and model's sub
         * device types. Returns false when no candidate lists the model as a child.
         */
        @JvmStatic
        fun isDeviceMatch(device: MainDevice, model: DeviceModel): Boolean {
            var matched = false
            // A model without codes counts as covering only its own modelCode; the one-element
            // array is written back into the shared model.
            if ((model.modelCodeArray?.size ?: 0) == 0) {
                model.modelCodeArray = IntArray(1) { model.modelCode }
            }
            // RF bands required by the sub device types of the model
            var rfMask = 0
            val size = model.modelCodeArray?.size ?: 0
            for (index in 0 until size) {
                val code = model.modelCodeArray?.get(index)
                if (code != null) {
                    // Sub device type 1 sets bit 1, type 5 sets bit 2 and type 3 sets bit 4; other
                    // types add nothing, so a model whose codes map only to other types keeps
                    // rfMask 0 and never matches. Codes not found in deviceModels are skipped.
                    val subDeviceType = findModelByModelCode(code)?.subDeviceType
                    if (subDeviceType == 1) {
                        rfMask = rfMask or 1
                    } else if (subDeviceType == 3) {
                        rfMask = rfMask or 4
                    } else if (subDeviceType == 5) {
                        rfMask = rfMask or 2
                    }
                }
            }
            val parentModels = ArrayList<DeviceModel>()
            for (parentModel in mainModels) {
                if (parentModel.modelCode == device.modelCode) {
                    parentModels.add(parentModel)
                }
            }
            // Only the first parent whose childRange contains one of model's codes is judged; the
            // break below ends the loop after it whether or not the bands overlap.
            for (parentModel in parentModels) {
                var isChild = false
                val childRange = parentModel.childRange
                if (childRange != null) {
                    val it = childRange.iterator()
                    while (!isChild && it.hasNext()) {
                        val childCode = it.next()
                        val modelCodeArray = model.modelCodeArray
                        if (modelCodeArray != null) {
                            for (code in modelCodeArray) {
                                if (childCode == code) {
                                    isChild = true
                                }
                            }
                        }
                    }
                }
                if (!isChild) {
                    continue
                }
                // RF bands supported by the gateway, all of them unless its function says otherwise
                var rf = 7
                // Function JSON that fails to parse, or whose RF is 0, leaves rf at 7; the parse
                // error is only printed.
                val function = device.function
                if (!function.isNullOrEmpty()) {
                    try {
                        val property = Gson().fromJson<MainDevice.GatewayProperty>(function, object :
                            TypeToken<MainDevice.GatewayProperty>() {
                        }.type)
                        if (property.RF != 0) {
                            rf = property.RF
                        }
                    } catch (e2: JsonSyntaxException) {
                        e2.printStackTrace()
                    }
                }
                // Example: codes of sub device types 1 and 3 give rfMask 5; a gateway with RF 2
                // gives 2 and 5 = 0, so no match, while RF 4 or no RF at all gives a non-zero
                // result and matches.
                if ((rf and rfMask) > 0) {
                    matched = true
                }
                break
            }
            return matched
        }

        @JvmStatic
        fun getVisibleModels(): ArrayList<DeviceModel> {
            // Returns a copy of visibleModels without the models ProductModel does not support;
            // the shared list keeps them.
            val models = ArrayList<DeviceModel>(visibleModels)
            models.removeAll { !ProductModel.isSupportedModel(it.modelCode) }
            return models
        }

        /**
         * Finds the first main product whose modelCodeArray contains the code, so a product
         * covering several codes is found by any of them; entries without an array are skipped and
         * null input gives null.
         */
        @JvmStatic
        fun findMainProductByModelCode(modelCode: Int?): DeviceModel? {
            if (modelCode == null) {
                return null
            }
            val it = mainProductModels.iterator()
            while (it.hasNext()) {
                val next = it.next()
                if (next.modelCodeArray != null && next.modelCodeArray!!.contains(modelCode)) {
                    return next
                }
            }
            return null
        }

        /**
         * Searches main products before child products, so when both hold the same code the main
         * product wins.
         */
        @JvmStatic
        fun findModelByCode(code: String?): DeviceModel? {
            val models = ArrayList<DeviceModel>()
            models.addAll(mainProductModels)
            models.addAll(childProductModels)
            val it = models.iterator()
            while (it.hasNext()) {
                val next = it.next()
                if (next.code == code) {
                    return next
                }
            }
            return null
        }

        @JvmStatic
        fun getCachedModels(): ArrayList<DeviceModel> {
            return ArrayList<DeviceModel>(cachedModels)
        }

        /**
         * Same search as findMainProductByModelCode, over childProductModels.
         */
        @JvmStatic
        fun findChildProductByModelCode(modelCode: Int?): DeviceModel? {
            if (modelCode == null) {
                return null
            }
            val it = childProductModels.iterator()
            while (it.hasNext()) {
                val next = it.next()
                if (next.modelCodeArray != null && next.modelCodeArray!!.contains(modelCode)) {
                    return next
                }
            }
            return null
        }

        /**
         * Returns null for a null or empty name; only deviceModels is searched, and the first
         * model whose normalised name matches is returned.
         */
        @JvmStatic
        fun findModelByModelName(modelName: String?): DeviceModel? {
            if (modelName == null || modelName.isEmpty()) {
                return null
            }
            // Underscores are compared as hyphens on both sides, so "A_1" finds a model named
            // "A-1", and a model named "A_1" (as the catalogue names them) is found too.
            val name = modelName.replace("_", "-")
            val it = deviceModels.iterator()
            while (it.hasNext()) {
                val next = it.next()
                if (next.model.replace("_", "-") == name) {
                    return next
                }
            }
            return null
        }

        /**
         * Returns the first deviceModels entry with that code and resets its modelCodeArray to
         * that one code, replacing any wider array it held.
         */
        @JvmStatic
        fun findModelByModelCode(modelCode: Int): DeviceModel? {
            val it = deviceModels.iterator()
            while (it.hasNext()) {
                val next = it.next()
                if (next.modelCode == modelCode) {
                    next.modelCodeArray = arrayOf(next.modelCode).toIntArray()
                    return next
                }
            }
            return null
        }

        @JvmStatic
        fun getHiddenModels(): ArrayList<DeviceModel> {
            return java.util.ArrayList<DeviceModel>(hiddenModels)
        }

        /**
         * Gives -1 when no model in deviceModels has the code.
         */
        @JvmStatic
        fun getPCodeByModelCode(modelCode: Int): Int {
            val it = deviceModels.iterator()
            while (it.hasNext()) {
                val next = it.next()
                if (next.modelCode == modelCode) {
                    return next.pCode
                }
            }
            return -1
        }

        @JvmStatic
        fun getRootProductColumns(): ArrayList<ProductColumn> {
            return ArrayList<ProductColumn>(rootProductColumns)
        }


        /**
         * Scans the whole cache and keeps the last column with the code, so with duplicates the
         * later column wins; null gives null.
         */
        @JvmStatic
        fun findProductColumnByCode(productColumnCode: Int?): ProductColumn? {
            var result: ProductColumn? = null
            if (productColumnCode != null) {
                val it = productColumnCache.iterator()
                while (it.hasNext()) {
                    val next = it.next()
                    if (next.code == productColumnCode) {
                        result = next
                    }
                }
            }
            return result
        }

        @JvmStatic
        fun isKnownModel(modelCode: Int): Boolean {
            val it = deviceModels.iterator()
            while (it.hasNext()) {
                if (it.next().modelCode == modelCode) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun isHubModel(modelCode: Int): Boolean {
            val it = hubModels.iterator()
            while (it.hasNext()) {
                if (it.next().modelCode == modelCode) {
                    return true
                }
            }
            return false
        }

        /**
         * Synchronized on the companion, so callers of this method never both see mInstance null
         * and build two instances here. It logs, then returns a new ObservableCreate around the
         * current instance with handler code 13, as the constructor builds; like any
         * ObservableCreate it does nothing until subscribed.
         */
        @JvmStatic
        @Synchronized
        fun reinitialize(): ObservableCreate<Any?> {
            if (mInstance == null) {
                mInstance = GlobalModelUtils()
            }
            Logger.logError("GlobalModelUtils", "reInit")
            val current = mInstance!!
            return ObservableCreate<Any?>(ResultHandler(current, 13))
        }

        /**
         * Stores the columns, reorders the caller's list into groups, marks which columns have
         * products and refills productColumnCache, rootProductColumns and distributionModels from
         * deviceModels.
         */
        @JvmStatic
        fun saveProductColumns(list: ArrayList<ProductColumn>) {
            // The JSON is written before grouping, so the stored list keeps the caller's order.
            var productColumn: String by PreferenceDelegate(Business.SHARE_TARGET + "_product_column", "")
            productColumn = Gson().toJson(list)
            productColumnCache.clear()
            rootProductColumns.clear()
            distributionModels.clear()
            // Group every column with its parent, keeping the order in which the groups first appear
            val groups = LinkedHashMap<String?, ArrayList<ProductColumn>>()
            var index = 0
            while (index < list.size) {
                val column = list[index]
                // A root column opens or joins the group keyed by its own id and a child the group
                // keyed by its parentId; for [child c of r1, r1, r2] the groups are r1: [c, r1]
                // and r2: [r2], so a child met before its root comes first.
                if (column.parentId.isEmpty()) {
                    val group = groups[column.id] ?: ArrayList()
                    group.add(column)
                    groups[column.id] = group
                } else {
                    val group = groups[column.parentId] ?: ArrayList()
                    group.add(column)
                    groups[column.parentId] = group
                }
                index++
            }
            // The caller's list is rewritten in place in grouped order, and productColumnCache
            // keeps that order.
            list.clear()
            for (entry in groups.entries) {
                list.addAll(entry.value)
            }
            val models = ArrayList<DeviceModel>()
            val parentHasProduct = HashMap<Int, Boolean>()
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                val column = iterator.next()
                val columnModels = ArrayList<DeviceModel>()
                for (model in deviceModels) {
                    if (model.hasDistribution && model.productColumn == column.code) {
                        columnModels.add(model)
                    }
                }
                models.addAll(columnModels)
                // At this point hasProduct reflects only the column's own models; roots get a
                // second pass below.
                column.hasProduct = columnModels.isNotEmpty()
                if (column.parentId.isEmpty()) {
                    rootProductColumns.add(column)
                    continue
                }
                // If several columns share the parent id, the last one in the list is taken.
                var parent: ProductColumn? = null
                for (item in list) {
                    if (item.id == column.parentId) {
                        parent = item
                    }
                }
                // Records the parent's code when a child has products, so the loop below can flag
                // the root too.
                if (parent != null && column.hasProduct) {
                    if (parentHasProduct[parent.code] != true) {
                        parentHasProduct[parent.code] = true
                    }
                }
            }
            // A root with no models of its own still shows as having products when any child does;
            // a flag set from its own models is never cleared.
            for (column in rootProductColumns) {
                if (parentHasProduct[column.code] == true) {
                    column.hasProduct = true
                }
            }
            distributionModels.addAll(models)
            productColumnCache.addAll(list)
        }
    

        // The other names and forms the callers give the lookups above.
        @JvmStatic
        fun findModel(modelCode: Int?): DeviceModel? = modelCode?.let { findModelByModelCode(it) }

        /**
         * Unlike the String overload, this searches deviceModels by modelCode and carries
         * findModelByModelCode's write to modelCodeArray.
         */
        @JvmStatic
        fun findModelByCode(modelCode: Int): DeviceModel? = findModelByModelCode(modelCode)

        @JvmStatic
        fun findDeviceInfo(modelCode: Int): DeviceModel? = findModelByModelCode(modelCode)

        @JvmStatic
        fun findDeviceInfo(modelName: String?): DeviceModel? = findModelByModelName(modelName)

        /** The product listed under a group's code (see findModelByCode). */
        @JvmStatic
        fun findProductByGroupCode(groupCode: String?): DeviceModel? = findModelByCode(groupCode)

        @JvmStatic
        fun isSupportedModel(modelCode: Int): Boolean = ProductModel.isSupportedModel(modelCode)

        @JvmStatic
        fun getExtraModels(): ArrayList<DeviceModel> = ArrayList<DeviceModel>(extraModels)
    }
}

/*
 * Plain value type of two int codes and two strings; it is not Parcelable, and its equals,
 * hashCode and toString all cover every field in declaration order.
 */
package com.lorrotor.homgar.bean

data class WebProductBean(val pCode: Int, val modelCode: Int, val displayModel: String, val brand: String) {
    /**
     * Starts from pCode and folds in each later field with 31, so two beans that differ only in
     * modelCode by 1 get hashes that differ by 31 squared.
     */
    override fun hashCode(): Int {
        var result = pCode
        result = 31 * result + modelCode
        result = 31 * result + displayModel.hashCode()
        result = 31 * result + brand.hashCode()
        return result
    }
    
    override fun toString(): String {
        val sb1 = StringBuilder("WebProductBean(pCode=")
        sb1.append(pCode)
        sb1.append(", modelCode=")
        sb1.append(modelCode)
        sb1.append(", displayModel=")
        sb1.append(displayModel)
        sb1.append(", brand=")
        sb1.append(brand)
        return sb1.append(')').toString()
    }
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WebProductBean) return false
        if (pCode != other.pCode) return false
        if (modelCode != other.modelCode) return false
        if (displayModel != other.displayModel) return false
        if (brand != other.brand) return false
        return true
    }
}

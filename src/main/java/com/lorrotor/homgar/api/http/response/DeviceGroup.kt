/*
 * Describes one device group by its code, name, image path, product category, tenant code and list
 * of model codes, plus a sort value. groupType, productColumn and sceneType are nullable, so for
 * an absent value toString prints the word null.
 */
package com.lorrotor.homgar.api.http.response

data class DeviceGroup(
    val groupCode: String,
    val groupName: String,
    val groupType: Int?,
    val imagePath: String,
    val modelCode: ArrayList<Int>,
    val productCategory: String,
    val productColumn: Int?,
    val sceneType: Int?,
    val sort: Int,
    val tenantCode: String
) {
    /**
     * Fields are appended in declaration order, which gives the same text as the generated
     * data-class toString.
     */
    override fun toString(): String {
        return StringBuilder().apply {
            append("DeviceGroup(groupCode=")
            append(groupCode)
            append(", groupName=")
            append(groupName)
            append(", groupType=")
            append(groupType)
            append(", imagePath=")
            append(imagePath)
            append(", modelCode=")
            append(modelCode)
            append(", productCategory=")
            append(productCategory)
            append(", productColumn=")
            append(productColumn)
            append(", sceneType=")
            append(sceneType)
            append(", sort=")
            append(sort)
            append(", tenantCode=")
            append(tenantCode)
            append(')')
        }.toString()
    }
}

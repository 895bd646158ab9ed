/*
 * Holds six Int values under the names apple, email, facebook, google, phone and wechat. toString
 * prints them in declared order, in the same form a data class generates.
 */
package com.lorrotor.homgar.api.http.response

data class Data(
    val apple: Int,
    val email: Int,
    val facebook: Int,
    val google: Int,
    val phone: Int,
    val wechat: Int
) {
    override fun toString(): String {
        return StringBuilder().apply {
            append("Data(apple=")
            append(apple)
            append(", email=")
            append(email)
            append(", facebook=")
            append(facebook)
            append(", google=")
            append(google)
            append(", phone=")
            append(phone)
            append(", wechat=")
            append(wechat)
            append(')')
        }.toString()
    }
}

package com.lorrotor.homgar.bean

/**
 * Module: Bean
 * Filename: NoticeParamBean
 */
data class NoticeParamBean(
    var code: String,
    var expire: Long,
    var NID: String
) {
    /**
     * No-argument form: empty code and NID, expire 0.
     */
    constructor() : this("", 0, "")
}

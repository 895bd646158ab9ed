package com.lorrotor.homgar.bean

/**
 * Module: Bean
 * Filename: PhotoBean
 */
data class PhotoBean(
    var photo: String
) {
}

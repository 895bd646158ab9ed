/*
 * Immutable set of access credentials, plus bucket, endpoint, region and a Long expiration.
 */
package com.lorrotor.homgar.bean

data class AliTokenBean(
        val accessKeyId: String,
        val accessKeySecret: String,
        val bucket: String,
        val endPoint: String,
        val expiration: Long,
        val regionId: String,
        val securityToken: String
)

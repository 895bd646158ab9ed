/*
 * Four immutable strings: bucket name, domain, object key and type.
 */
package com.lorrotor.homgar.bean

data class AliossFileNameBean(
        val bucketName: String,
        val domain: String,
        val objectKey: String,
        val ossType: String
)

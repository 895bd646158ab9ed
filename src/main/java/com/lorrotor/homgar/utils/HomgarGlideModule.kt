/*
 * Glide picks this module up through its annotation and, at setup, swaps the default loader from
 * GlideUrl to InputStream for one backed by OkHttp, so image downloads go through an OkHttp
 * client.
 */
package com.lorrotor.homgar.utils

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule

import java.io.InputStream
import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

@GlideModule
class HomgarGlideModule : AppGlideModule() {
    override fun registerComponents(
        context: Context,
        glide: Glide,
        registry: Registry
    ) {
        // The pool keeps at most 5 idle connections, each for up to 10 seconds.
        registry.replace(
            GlideUrl::class.java,
            InputStream::class.java,
            OkHttpUrlLoader.Factory(
                OkHttpClient.Builder()
                    .connectionPool(ConnectionPool(5, 10, TimeUnit.SECONDS))
                    .build()
            )
        )
    }
}

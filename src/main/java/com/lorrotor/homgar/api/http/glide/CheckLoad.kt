/*
 * Glide load helpers that pass a null or empty URL as a null String, the cast picking the String
 * overload of load.
 */
package com.lorrotor.homgar.api.http.glide

import android.graphics.Bitmap
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager

fun RequestManager.checkLoad(url: String?): RequestBuilder<*> =
    if (url.isNullOrEmpty())
        load(null as? String)
    else
        load(url)


fun RequestBuilder<Bitmap>.checkLoad(url: String?): RequestBuilder<Bitmap> =
    if (url.isNullOrEmpty())
        load(null as? String)
    else
        load(url)

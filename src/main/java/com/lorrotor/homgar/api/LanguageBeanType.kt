/*
 * Gives Gson the full LanguageBean type token for deserialization.
 */
package com.lorrotor.homgar.api

import com.lorrotor.homgar.bean.LanguageBean
import com.google.gson.reflect.TypeToken

class LanguageBeanType : TypeToken<LanguageBean>()

package com.lorrotor.homgar.api.http.response

// 多语言配置
data class LangConfigResponse(
    val privateLang: LangConfig?,
    val publicLang: LangConfig
)

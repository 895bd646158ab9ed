/*
 * Captures NoticeParamBean as a Gson TypeToken subclass so its generic type is kept.
 */
package com.lorrotor.homgar.presenter

import com.lorrotor.homgar.bean.NoticeParamBean
import com.google.gson.reflect.TypeToken

class HomeInvitationNoticeParamTypeToken : TypeToken<NoticeParamBean>()

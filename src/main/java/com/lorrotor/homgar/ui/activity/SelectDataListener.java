package com.lorrotor.homgar.ui.activity;

import com.lorrotor.homgar.bean.UrlData;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Gets the chart entry the user picked in the web select dialog. */
public interface SelectDataListener extends Function1<UrlData, Unit> {
}

/*
 * A plain View with a single constructor that takes only a Context and adds no drawing or
 * attributes of its own.
 */
package com.lorrotor.homgar.ui.widget

import android.content.Context
import android.view.View

class HGViewfinderView : View{
    constructor(context: Context): super(context, null,  0)
}

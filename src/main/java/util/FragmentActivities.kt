package util

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/** The fragment's activity, or null when it is detached. */
fun Fragment.findAppCompatActivity(): AppCompatActivity? = activity as? AppCompatActivity

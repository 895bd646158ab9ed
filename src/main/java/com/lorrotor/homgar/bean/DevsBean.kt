/*
 * Holds an RID string with a devs string, both non-null.
 */
package com.lorrotor.homgar.bean

data class DevsBean (
    var RID: String,
    var devs: String
)

/*
 * Holds a single panel id string, which is empty unless one is given.
 */
package com.lorrotor.homgar.bean

data class ModelPanel(var id: String = "")

package helper

import com.lorrotor.homgar.bean.Home

/** The user's right code in this home (1: may manage devices), as the screens call it. */
fun Home.getRightCode(): Int? = rightCode

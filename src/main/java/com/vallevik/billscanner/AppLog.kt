package com.vallevik.billscanner

import android.util.Log

/** The app's one logging facade, so every tag goes through the same place. */
object AppLog {
    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
    }

    fun w(tag: String, msg: String, t: Throwable? = null) {
        Log.w(tag, msg, t)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}

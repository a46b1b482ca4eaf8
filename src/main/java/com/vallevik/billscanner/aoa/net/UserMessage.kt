package com.vallevik.billscanner.aoa.net

/** The same wording as [userMessage], as an extension; kept in its own file so the two don't clash. */
fun Throwable.userMessage(): String = userMessage(this)

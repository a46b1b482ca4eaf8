package com.vallevik.billscanner.data.settings

/** Which server the app talks to: the built-in demo data, or the company's real server. */
enum class ServerMode { FAKE, REAL }

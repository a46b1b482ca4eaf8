package com.vallevik.billscanner.aoa.net

/** Where [AoaApi] gets the server, the company and the token for each call. */
interface SessionProvider {
    suspend fun baseUrl(): String
    /** The chosen company, sent as [AoaApi.COMPANY_HEADER]; null before one is chosen. */
    suspend fun companyId(): String?
    suspend fun token(): String?
    /** A fresh token after the server refused the current one; null when none can be had. */
    suspend fun refreshToken(): String?
}

package com.vallevik.billscanner.aoa.net

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Response

/**
 * The server answered with an error status. [companyId] is the company the refused request was
 * made for, so a 403 can be traced back to the membership it denies.
 */
class ApiException(
    val statusCode: Int,
    message: String,
    /** The server's own words for users, when its error body carried them. */
    val serverMessage: String? = null,
    val companyId: String? = null,
) : Exception(message) {
    companion object {
        /** Builds the exception for an unsuccessful [response]; [body] is its error body, if it could be read. */
        fun from(response: Response, body: String?): ApiException {
            // The error body is `{"error": "...", "message": "..."}`; anything else is ignored.
            val json = body?.let { runCatching { aoaJson.decodeFromString(JsonObject.serializer(), it) }.getOrNull() }
            val serverMessage = (json?.get("message") as? JsonPrimitive)?.content
            val code = (json?.get("error") as? JsonPrimitive)?.content
            return ApiException(
                statusCode = response.code,
                message = "HTTP ${response.code} ${response.request.method} ${response.request.url.encodedPath}" +
                    (code?.let { " ($it)" } ?: ""),
                serverMessage = serverMessage,
                companyId = response.request.header(AoaApi.COMPANY_HEADER),
            )
        }
    }
}

/** The one user-facing wording of a failure; raw exception messages are for the log only. */
fun userMessage(e: Throwable): String = when (e) {
    is ApiException -> when (e.statusCode) {
        401 -> "You are signed out. Sign in again to continue."
        403 -> "You don't have access to this in the chosen company."
        404 -> "This is no longer on the server."
        408, 504 -> "The server took too long to answer. Try again."
        in 400..499 -> e.serverMessage ?: "The server did not accept this."
        else -> "The server had a problem. Try again in a moment."
    }
    is UnknownHostException -> "Can't reach the server. Check the connection and the server address."
    is SocketTimeoutException -> "The server took too long to answer. Try again."
    is IOException -> "Can't reach the server. Check the connection."
    is SerializationException -> "The server's answer could not be read. The app may need an update."
    is IllegalArgumentException -> "The server address is not valid. Check the settings."
    else -> "Something went wrong. Try again."
}

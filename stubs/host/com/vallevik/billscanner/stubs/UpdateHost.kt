// Stand-in for the update server (BuildConfig.UPDATE_URL's host): serves the version file and a package on loopback.
package com.vallevik.billscanner.stubs

import android.content.Context
import com.sun.net.httpserver.HttpServer
import com.vallevik.billscanner.update.Updater
import java.io.Closeable
import java.net.InetSocketAddress

/**
 * Stand-in for the update server: `/version.json` offers build [versionCode] (minimum supported
 * build [minVersionCode]) and `/app.apk` serves [apk] (404 while it is null), on 127.0.0.1 with a
 * free port. [pointAt] stores its address in the updater's setting, as a build pointed at another
 * update host would.
 */
class UpdateHost : Closeable {
    @Volatile var versionCode = 42L
    @Volatile var minVersionCode = 0L
    @Volatile var apk: ByteArray? = "stand-in package".toByteArray()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/version.json") { exchange ->
            val body = """{"versionCode":$versionCode,"versionName":"0.4.$versionCode","minVersionCode":$minVersionCode,"apk":"app.apk"}"""
                .toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        createContext("/app.apk") { exchange ->
            val bytes = apk
            if (bytes == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            exchange.close()
        }
        start()
    }

    val versionUrl: String get() = "http://127.0.0.1:${server.address.port}/version.json"

    fun pointAt(context: Context) {
        context.getSharedPreferences(Updater.PREFS, Context.MODE_PRIVATE).edit().putString(Updater.KEY_URL, versionUrl).commit()
    }

    override fun close() = server.stop(0)
}

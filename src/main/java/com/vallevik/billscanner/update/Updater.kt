package com.vallevik.billscanner.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.BuildConfig
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** A build the update server offers. [required] when this build is below its minimum supported one. */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String?,
    val required: Boolean,
    val apkUrl: String,
)

/** Where the app's own update stands. */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val info: UpdateInfo) : UpdateState
    data class Downloading(val info: UpdateInfo) : UpdateState
    data class Installing(val info: UpdateInfo) : UpdateState
    /** A check ([info] null) or an install that failed. */
    data class Failed(val info: UpdateInfo?, val reason: String) : UpdateState
}

/** The update server's version file. */
@Serializable
private class VersionFile(
    val versionCode: Long,
    val versionName: String? = null,
    /** Builds below this one may no longer run. */
    val minVersionCode: Long = 0,
    /** The package, absolute or relative to the version file. */
    val apk: String,
)

/**
 * Checks the update server's version file (BuildConfig.UPDATE_URL, or the address stored under
 * [KEY_URL] in the [PREFS] preferences) and installs a newer build through Android's package
 * installer. Nothing happens in builds made without the updater (BuildConfig.UPDATER).
 */
class Updater(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    private val versionUrl: String
        get() = prefs.getString(KEY_URL, null)?.takeIf { it.isNotBlank() } ?: BuildConfig.UPDATE_URL

    /**
     * Reads the version file. A [force]d check (the user asked) shows its progress and failure;
     * the start-up check fails quietly, leaving the state as it is.
     */
    suspend fun check(force: Boolean = false) {
        if (!BuildConfig.UPDATER) return
        val before = _state.value
        // A running download or install is not interrupted by a new answer.
        if (before is UpdateState.Downloading || before is UpdateState.Installing) return
        if (force) _state.value = UpdateState.Checking
        try {
            val url = versionUrl
            val file = withContext(Dispatchers.IO) {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("The update server answered ${response.code}")
                    json.decodeFromString(VersionFile.serializer(), response.body.string())
                }
            }
            _state.value = if (file.versionCode > BuildConfig.VERSION_CODE) {
                UpdateState.Available(
                    UpdateInfo(
                        versionCode = file.versionCode,
                        versionName = file.versionName,
                        required = BuildConfig.VERSION_CODE < file.minVersionCode,
                        apkUrl = url.toHttpUrl().resolve(file.apk)?.toString() ?: file.apk,
                    ),
                )
            } else {
                UpdateState.UpToDate
            }
        } catch (e: Exception) {
            AppLog.w(TAG, "Update check failed", e)
            if (force) _state.value = UpdateState.Failed(null, e.message ?: "The update server can't be reached")
        }
    }

    /** Downloads the offered build and hands it to the package installer. */
    fun install() {
        val info = when (val s = _state.value) {
            is UpdateState.Available -> s.info
            is UpdateState.Failed -> s.info
            else -> null
        } ?: return
        _state.value = UpdateState.Downloading(info)
        scope.launch {
            try {
                val apk = File(app.cacheDir, "updates/app-${info.versionCode}.apk").apply { parentFile?.mkdirs() }
                client.newCall(Request.Builder().url(info.apkUrl).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("The download failed (${response.code})")
                    apk.outputStream().use { response.body.byteStream().copyTo(it) }
                }
                _state.value = UpdateState.Installing(info)
                val installer = app.packageManager.packageInstaller
                val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
                watch(installer, id, info)
                installer.openSession(id).use { session ->
                    session.openWrite("app.apk", 0, apk.length()).use { out ->
                        apk.inputStream().use { it.copyTo(out) }
                        session.fsync(out)
                    }
                    session.commit(statusReceiver)
                }
                apk.delete()
            } catch (e: Exception) {
                AppLog.e(TAG, "Update install failed", e)
                _state.value = UpdateState.Failed(info, e.message ?: "The update could not be installed")
            }
        }
    }

    /**
     * Follows session [id]: a failed or cancelled install becomes [UpdateState.Failed]; on success
     * the new build replaces this process.
     */
    private fun watch(installer: PackageInstaller, id: Int, info: UpdateInfo) {
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) = Unit
            override fun onBadgingChanged(sessionId: Int) = Unit
            override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit
            override fun onProgressChanged(sessionId: Int, progress: Float) = Unit
            override fun onFinished(sessionId: Int, success: Boolean) {
                if (sessionId != id) return
                installer.unregisterSessionCallback(this)
                if (!success) _state.value = UpdateState.Failed(info, "The update was not installed")
            }
        }, Handler(Looper.getMainLooper()))
    }

    /** Where the installer reports; it asks here for the user's confirmation of the install. */
    private val statusReceiver: IntentSender by lazy {
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                        ?.let { app.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
            }
        }, IntentFilter(ACTION_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        PendingIntent.getBroadcast(app, 0, Intent(ACTION_STATUS).setPackage(app.packageName), flags).intentSender
    }

    companion object {
        /** The preferences file and key of the version file's address; unset means BuildConfig.UPDATE_URL. */
        const val PREFS = "updater"
        const val KEY_URL = "update_url"
        private const val TAG = "Updater"
        private const val ACTION_STATUS = "com.vallevik.billscanner.UPDATE_STATUS"
    }
}

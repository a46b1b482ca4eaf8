package com.vallevik.billscanner.data.settings

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Keeps the [ServerSettings] in shared preferences and exposes them as state. The value starts at
 * the defaults and holds the stored settings once [load] has run.
 */
class ServerSettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    private val _settings = MutableStateFlow(ServerSettings())
    val settings: StateFlow<ServerSettings> = _settings.asStateFlow()

    /** Reads the stored settings; a missing or unreadable entry keeps its default. */
    suspend fun load() {
        _settings.value = withContext(Dispatchers.IO) { read() }
    }

    /** Applies [change] to the current settings and stores the result. */
    fun save(change: (ServerSettings) -> ServerSettings) {
        val next = _settings.updateAndGet(change)
        write(next)
    }

    private fun read(): ServerSettings {
        val defaults = ServerSettings()
        // The server part is one JSON entry; its null fields mean "not entered yet".
        val server = prefs.getString(KEY_SERVER, null)
            ?.let { runCatching { json.decodeFromString(StoredServer.serializer(), it) }.getOrNull() }
        return ServerSettings(
            mode = ServerMode.entries.firstOrNull { it.name == prefs.getString(KEY_MODE, null) } ?: defaults.mode,
            baseUrl = server?.baseUrl ?: defaults.baseUrl,
            issuer = server?.issuer ?: defaults.issuer,
            showAllTab = prefs.getBoolean(KEY_SHOW_ALL, defaults.showAllTab),
            devToken = prefs.getString(KEY_DEV_TOKEN, null)?.ifBlank { null },
            companies = server?.companies ?: defaults.companies,
        )
    }

    private fun write(settings: ServerSettings) {
        val server = StoredServer(
            baseUrl = settings.baseUrl.ifEmpty { null },
            issuer = settings.issuer.ifEmpty { null },
            companies = settings.companies,
        )
        prefs.edit {
            putString(KEY_MODE, settings.mode.name)
            putString(KEY_SERVER, json.encodeToString(StoredServer.serializer(), server))
            putBoolean(KEY_SHOW_ALL, settings.showAllTab)
            if (settings.devToken.isNullOrBlank()) remove(KEY_DEV_TOKEN) else putString(KEY_DEV_TOKEN, settings.devToken)
        }
    }

    private companion object {
        const val FILE_NAME = "server_settings"
        const val KEY_MODE = "mode"
        const val KEY_SERVER = "server"
        const val KEY_SHOW_ALL = "show_all_tab"
        const val KEY_DEV_TOKEN = "dev_token"
    }
}

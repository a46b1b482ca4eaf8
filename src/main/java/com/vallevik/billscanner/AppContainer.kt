package com.vallevik.billscanner

import android.app.Application
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.auth.AppTokenSource
import com.vallevik.billscanner.auth.AuthStore
import com.vallevik.billscanner.auth.DevTokenSource
import com.vallevik.billscanner.auth.KeycloakTokenSource
import com.vallevik.billscanner.data.BillRepository
import com.vallevik.billscanner.data.db.AppDatabase
import com.vallevik.billscanner.data.files.Downloads
import com.vallevik.billscanner.data.files.ImageStore
import com.vallevik.billscanner.data.settings.LegacySecrets
import com.vallevik.billscanner.data.settings.ServerSettingsStore
import com.vallevik.billscanner.data.settings.ThemeSettings
import com.vallevik.billscanner.data.upload.ScanSession
import com.vallevik.billscanner.data.upload.UploadQueue
import com.vallevik.billscanner.export.BackupManager
import com.vallevik.billscanner.export.ExcelExporter
import com.vallevik.billscanner.update.Updater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Manual dependency container. Everything is exposed as plain properties.
 */
class AppContainer(private val app: Application) {

    /** Shared JSON codec. Tolerant of server fields we do not model yet. */
    val json: Json = Json {
        // Server fields with no matching property are dropped instead of failing the decode.
        ignoreUnknownKeys = true
        // Null properties are left out when encoding, and a missing nullable field with no default
        // decodes as null.
        explicitNulls = false
        // A null or unknown enum value for a non-null property that has a default falls back to
        // that default.
        coerceInputValues = true
    }

    /**
     * Application-scoped coroutine scope for work that must outlive any screen. SupervisorJob so
     * one failing job does not cancel the rest.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // --- Persistence & files ---

    val database: AppDatabase by lazy { AppDatabase.create(app) }
    val imageStore: ImageStore = ImageStore(app)
    val billRepository: BillRepository by lazy { BillRepository(database, imageStore, json, uploads) }
    val scanSession: ScanSession = ScanSession(app)
    /**
     * Passing database here reads the lazy property, so AppDatabase.create runs as soon as the
     * container is built, not on first use.
     */
    val uploads: UploadQueue = UploadQueue(app, database, imageStore)
    val downloads: Downloads = Downloads(app)

    // --- Export & backup ---

    val excelExporter: ExcelExporter by lazy { ExcelExporter(app, database, downloads) }
    val backupManager: BackupManager by lazy { BackupManager(app, database, imageStore, downloads) }

    // --- Settings ---

    val serverSettings: ServerSettingsStore = ServerSettingsStore(app)
    val themeSettings: ThemeSettings = ThemeSettings(app)

    // --- Auth ---

    val authStore: AuthStore = AuthStore(app)

    val keycloak: KeycloakTokenSource = KeycloakTokenSource(app, serverSettings, authStore)

    val tokenSource: AppTokenSource = AppTokenSource(serverSettings, DevTokenSource(serverSettings), keycloak)

    /**
     * Built against [tokenSource] rather than the raw Keycloak source.
     */
    val aoa: AoaContainer =
        AoaContainer(app, serverSettings, tokens = { tokenSource }, scope = appScope)

    // --- Updates ---

    val updater: Updater by lazy { Updater(app) }

    // --- Startup ordering ---

    private val _ready = MutableStateFlow(false)
    /** True once settings and stored tokens have been read (or failed to) and it is safe to render. */
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    /**
     * Reads persisted settings, restores any stored session and removes the old settings file,
     * then opens the gate and checks for updates.
     *
     * Any failure is logged and swallowed but still opens the gate.
     */
    fun start() {
        // The steps run one after another in a single coroutine on IO, so each starts only after
        // the previous one finished or failed.
        appScope.launch {
            runCatching { serverSettings.load() }.onFailure { AppLog.e("App", "Could not read settings", it) }
            runCatching { keycloak.restore() }.onFailure { AppLog.e("App", "Could not read the stored tokens", it) }
            runCatching { LegacySecrets.erase(app) }.onFailure { AppLog.e("App", "Could not remove the old settings file", it) }
            // The gate opens before the update check, so a slow or failing check never holds back
            // the first render.
            _ready.value = true
            updater.check()
        }
    }
}

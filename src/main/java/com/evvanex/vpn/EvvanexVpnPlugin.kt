/*
 * Connects a Tauri front end to Android VPN and local-data services, with commands to start and
 * stop a VPN service, report its state, copy text, encrypt or decrypt Base64 payloads, and run a
 * native delay-test core. Starting goes through VpnService.prepare, and when the user must
 * consent, the activity result returns through vpnPermissionResult before startVpnService stores
 * the encrypted config and launches the service. Connection state is shared through fields on
 * EvvanexVpnService, which startVpnService sets before launching and status reads back. Delay
 * measurement and stopping run on a thread pool, while startDelay calls the native library on the
 * calling thread.
 */
package com.evvanex.vpn

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.util.Base64

import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat

import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

import com.sun.jna.Pointer

import java.io.File
import java.util.Arrays
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import vpn.runtime.GeoDataInstaller
import vpn.runtime.LocalDataCrypto
import vpn.runtime.MihomoLoader

@TauriPlugin
class EvvanexVpnPlugin(val activity: Activity) : Plugin(activity) {
    /**
     * The native library is created only when value is first read, so commands that never touch
     * native code do not load it.
     */
    val libraryLoader: Lazy<MihomoLibrary> = lazy(MihomoLoader.DEFAULT_LOADER)
    /**
     * At most six submitted tasks run at once; further tasks wait in the pool's queue.
     */
    val executor: ExecutorService = Executors.newFixedThreadPool(6)

    @Command
    fun start(invoke: Invoke) {
        try {
            // A null intent means VPN consent is already granted, so the service can start at
            // once; otherwise the intent shows the system consent screen.
            val permissionIntent: Intent? = VpnService.prepare(activity)
            if (permissionIntent == null) {
                startVpnService(invoke)
                return
            }
            // The invoke stays pending until the result is delivered to the callback named by this
            // string, which must match the method name below.
            startActivityForResult(invoke, permissionIntent, "vpnPermissionResult")
        } catch (error: Exception) {
            invoke.reject(error.message ?: "Unable to request VPN permission")
        }
    }

    @ActivityCallback
    fun vpnPermissionResult(invoke: Invoke, result: ActivityResult) {
        // Any result other than RESULT_OK, including the user backing out, rejects the pending
        // invoke.
        if (result.resultCode != Activity.RESULT_OK) {
            invoke.reject("VPN permission was denied")
            return
        }

        startVpnService(invoke)
    }

    @Command
    fun stop(invoke: Invoke) {
        val intent = Intent(activity, EvvanexVpnService::class.java).setAction(
            "com.evvanex.vpn.STOP"
        )
        activity.startService(intent)
        // Resolves right away with running false, because the STOP action is handled
        // asynchronously by the service; active still reflects the current connecting flag.
        invoke.resolve(statusObject(EvvanexVpnService.connecting, false, "正在断开"))
    }

    @Command
    fun status(invoke: Invoke) {
        // active is reported from the connecting flag, not from running, so a front end can tell
        // "in progress" from "up".
        invoke.resolve(
            statusObject(
                EvvanexVpnService.connecting,
                EvvanexVpnService.running,
                EvvanexVpnService.errorMessage
            )
        )
    }

    @Command
    fun copyText(invoke: Invoke) {
        try {
            val text = invoke.parseArgs(CopyTextArgs::class.java).text
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.app_name), text))
            invoke.resolve(JSObject().apply {
                put("success", true)
            })
        } catch (error: Exception) {
            invoke.reject(error.message ?: "Unable to copy text")
        }
    }

    @Command
    fun encryptStorage(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(StorageArgs::class.java)
            // Decoded plaintext is zeroed after encryption so it does not stay in this array.
            val raw = Base64.decode(args.data, Base64.NO_WRAP)
            val encrypted = LocalDataCrypto.encrypt(raw, args.purpose)
            raw.fill(0)
            invoke.resolve(JSObject().apply {
                put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            })
        } catch (error: Exception) {
            invoke.reject(error.message ?: "Unable to encrypt local data")
        }
    }

    @Command
    fun decryptStorage(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(StorageArgs::class.java)
            val encrypted = Base64.decode(args.data, Base64.NO_WRAP)
            val raw = LocalDataCrypto.decrypt(encrypted, args.purpose)
            // Encoding happens before raw is zeroed; encoding after the fill would return only
            // zero bytes.
            val encoded = Base64.encodeToString(raw, Base64.NO_WRAP)
            raw.fill(0)
            invoke.resolve(JSObject().apply {
                put("data", encoded)
            })
        } catch (error: Exception) {
            invoke.reject(error.message ?: "Unable to decrypt local data")
        }
    }

    @Command
    fun startDelay(invoke: Invoke) {
        try {
            val config = invoke.parseArgs(DelayStartArgs::class.java).config
            // A blank config is rejected before any files are written or native code is called.
            if (config.isBlank()) {
                throw IllegalArgumentException("Delay test configuration is empty")
            }
            val runtimeDirectory = File(activity.filesDir, "vpn")
            runtimeDirectory.mkdirs()
            // Geo data is installed into the same directory whose path is then passed to the
            // native core.
            GeoDataInstaller.INSTANCE.installGeoData(activity.assets, runtimeDirectory)
            // A non-null result carries a native error message that has to be freed.
            val nativeError: Pointer? = libraryLoader.value.EvvanexStartDelay(
                config,
                runtimeDirectory.absolutePath
            )
            // A null pointer is the success signal.
            if (nativeError == null) {
                invoke.resolve(JSObject().apply {
                    put("success", true)
                })
                return
            }
            // Read the message before EvvanexFree, because the pointer must not be used after it is
            // freed.
            val message = nativeError.getString(0L)
            libraryLoader.value.EvvanexFree(nativeError)
            throw IllegalStateException(message)
        } catch (error: Exception) {
            invoke.reject(error.message ?: "Unable to start delay test core")
        }
    }

    @Command
    fun measureDelay(invoke: Invoke) {
        // Argument errors are rejected on the calling thread; a parsed request is resolved later
        // by the task.
        val args = try {
            invoke.parseArgs(MeasureDelayArgs::class.java)
        } catch (error: Exception) {
            invoke.reject(error.message ?: "Invalid delay test arguments")
            return
        }
        executor.execute(MeasureDelayTask(this, args, invoke))
    }

    @Command
    fun stopDelay(invoke: Invoke) {
        executor.execute(StopDelayTask(this, invoke))
    }

    private fun startVpnService(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(StartArgs::class.java)
            val runtimeDirectory = File(activity.filesDir, "vpn")
            runtimeDirectory.mkdirs()
            // The config is written only in encrypted form, its bytes are zeroed afterwards, and
            // any plaintext runtime.yaml left in the directory is deleted.
            val runtimeConfig = File(runtimeDirectory, "runtime.enc")
            val encodedConfig = args.config.toByteArray(Charsets.UTF_8)
            LocalDataCrypto.writeEncrypted(runtimeConfig, encodedConfig)
            Arrays.fill(encodedConfig, 0)
            File(runtimeDirectory, "runtime.yaml").delete()

            // Flags are reset before launch so that status reports connecting with no stale error
            // while the service starts.
            EvvanexVpnService.errorMessage = null
            EvvanexVpnService.connecting = true
            EvvanexVpnService.running = false
            val intent = Intent(activity, EvvanexVpnService::class.java).setAction(
                "com.evvanex.vpn.START"
            )
            // From API 26, a service started from the app must be started as a foreground service,
            // so the call depends on the SDK level.
            @Suppress("ObsoleteSdkInt")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(activity, intent)
            } else {
                activity.startService(intent)
            }
            invoke.resolve(statusObject(true, false, "正在连接"))
        } catch (error: Exception) {
            // On failure both flags are cleared so status does not stay stuck reporting a
            // connection in progress.
            EvvanexVpnService.connecting = false
            EvvanexVpnService.running = false
            invoke.reject(error.message ?: "Unable to start VPN")
        }
    }

    companion object {
        /**
         * Builds the shared status shape with keys active, running and message, where message may
         * be null.
         */
        private fun statusObject(active: Boolean, running: Boolean, message: String?): JSObject {
            val result = JSObject()
            result.put("active", active)
            result.put("running", running)
            result.put("message", message)
            return result
        }
    }
}

/*
 * Posts high-priority notifications when a print job enters the queue or fails to print, and lets
 * the user preview the configured sound. Each notify path loads AgentConfig, returns early if its
 * toggle is off or notifications are not permitted, makes sure its channel exists, and then posts
 * a notification that opens MainActivity. Channel IDs include a hash of the sound URI and the
 * vibration setting, so changing either setting makes a new channel. Sound and vibration for both
 * paths come from the newTicket settings.
 */
package com.calvero.printagent.status

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.calvero.printagent.MainActivity
import com.calvero.printagent.R
import com.calvero.printagent.config.AgentConfig

import java.util.Locale

/**
 * Aviso sonoro + notificación cuando entra un ticket nuevo o falla al enviar a la impresora.
 */
object NewTicketNotifier {

    /**
     * channelId appends a hash of the sound and vibration settings to these prefixes.
     */
    private const val CHANNEL_PREFIX = "new-print-jobs-v2"
    private const val FAILURE_CHANNEL_PREFIX = "print-job-failed-v2"
    /**
     * Job hashes add an offset of 0 to 4095, so new-ticket IDs run from 31000 to 35095 and failure
     * IDs from 36000 to 40095, and the two ranges never overlap.
     */
    private const val NOTIFICATION_ID_BASE = 31_000
    private const val FAILURE_NOTIFICATION_ID_BASE = 36_000

    fun notifyIfEnabled(context: Context, jobId: String, format: String) {
        val appContext = context.applicationContext
        val config = AgentConfig(appContext)
        if (!config.newTicketSoundEnabled) return
        if (!notificationsAllowed(appContext)) return

        // Must run before notify, because from Android 8 a notification posted to a channel that
        // does not exist is not shown.
        ensureChannel(appContext, config, forFailure = false)

        val openApp = Intent(appContext, MainActivity::class.java)
        // Request code 0 here and 1 in the failure path give the two PendingIntents separate
        // identities. FLAG_IMMUTABLE is required when targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            0,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Lowercasing with Locale.ROOT means "RECIBO" still matches whatever the device locale is.
        // An unknown or empty format falls back to the generic title.
        val title = when (format.lowercase(Locale.ROOT)) {
            "receipt", "recibo" -> "Recibo nuevo"
            "comanda" -> "Comanda nueva"
            "account", "cuenta" -> "Cuenta nueva"
            else -> "Ticket nuevo"
        }

        val builder = NotificationCompat.Builder(appContext, channelId(config, forFailure = false))
            .setSmallIcon(R.drawable.ic_print)
            .setContentTitle(title)
            .setContentText("Entró a la cola de Calvero Print")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setContentIntent(pendingIntent)

        // The pattern reads wait 0 ms, buzz 180 ms, pause 80 ms, buzz 180 ms. A single 0 means no
        // vibration. From Android 8 the channel's settings take precedence.
        if (config.newTicketVibrateEnabled) {
            builder.setVibrate(longArrayOf(0, 180, 80, 180))
        } else {
            builder.setVibrate(longArrayOf(0))
        }

        val notification = builder.build()

        // The mask keeps the low 12 bits, so the offset is never negative. For example, a hash of
        // -1 gives 4095 and ID 35095. The same jobId always maps to the same ID, so a repeat
        // replaces the earlier notification.
        NotificationManagerCompat.from(appContext).notify(
            NOTIFICATION_ID_BASE + (jobId.hashCode() and 0x0fff),
            notification,
        )
    }

    fun notifyFailureIfEnabled(
        context: Context,
        jobId: String,
        format: String,
        message: String?,
    ) {
        val appContext = context.applicationContext
        val config = AgentConfig(appContext)
        // Only the failure toggle gates this path, but vibration below is still read from
        // newTicketVibrateEnabled.
        if (!config.failureSoundEnabled) return
        if (!notificationsAllowed(appContext)) return

        ensureChannel(appContext, config, forFailure = true)

        val openApp = Intent(appContext, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            1,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val type = when (format.lowercase(Locale.ROOT)) {
            "receipt", "recibo" -> "Recibo"
            "comanda" -> "Comanda"
            "account", "cuenta" -> "Cuenta"
            else -> "Ticket"
        }
        // A null or blank message becomes the default text. The trimmed text is cut to 120
        // characters when shown.
        val detail = message?.trim()?.takeIf { it.isNotEmpty() }
            ?: "No se pudo enviar a la impresora"

        val builder = NotificationCompat.Builder(appContext, channelId(config, forFailure = true))
            .setSmallIcon(R.drawable.ic_print)
            .setContentTitle("$type falló")
            .setContentText(detail.take(120))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setContentIntent(pendingIntent)

        if (config.newTicketVibrateEnabled) {
            builder.setVibrate(longArrayOf(0, 250, 100, 250))
        } else {
            builder.setVibrate(longArrayOf(0))
        }

        val notification = builder.build()
        NotificationManagerCompat.from(appContext).notify(
            FAILURE_NOTIFICATION_ID_BASE + (jobId.hashCode() and 0x0fff),
            notification,
        )
    }

    /** Previsualizar el sonido elegido. */
    fun playPreview(context: Context) {
        val appContext = context.applicationContext
        val config = AgentConfig(appContext)
        // This resolves the same URI that ensureChannel gives the channel.
        val uri = resolveSoundUri(appContext, config)
        try {
            // getRingtone may return null, and any exception during playback is caught and
            // ignored.
            RingtoneManager.getRingtone(appContext, uri)?.play()
        } catch (e: Exception) {
        }
        if (config.newTicketVibrateEnabled) {
            vibratePreview(appContext)
        }
    }

    fun notificationsAllowed(context: Context): Boolean {
        // Before API 33 there is no runtime notification permission, so this is always true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun ensureChannel(context: Context, config: AgentConfig, forFailure: Boolean) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val id = channelId(config, forFailure)
        // An existing channel is left untouched. Its sound and vibration are fixed once created,
        // so new settings only take effect through the different ID from channelId.
        if (manager.getNotificationChannel(id) != null) return

        val soundUri = resolveSoundUri(context, config)
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val channel = NotificationChannel(
            id,
            if (forFailure) "Fallos de impresión" else "Tickets nuevos",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = if (forFailure) "Aviso cuando un ticket falla" else "Sonido cuando llega un ticket nuevo a la cola"
            setSound(soundUri, attrs)
            // The failure channel gets this same 180/80/180 pattern.
            enableVibration(config.newTicketVibrateEnabled)
            if (config.newTicketVibrateEnabled) {
                vibrationPattern = longArrayOf(0, 180, 80, 180)
            }
        }
        manager.createNotificationChannel(channel)
    }

    private fun channelId(config: AgentConfig, forFailure: Boolean): String {
        val base = if (forFailure) FAILURE_CHANNEL_PREFIX else CHANNEL_PREFIX
        // With no custom sound and vibration on, the hash is of "v1" alone. toUInt makes the hex
        // string unsigned, so the ID never contains a minus sign.
        val uriKey = config.newTicketSoundUri.orEmpty()
        val vib = if (config.newTicketVibrateEnabled) "v1" else "v0"
        val hash = (uriKey + vib).hashCode().toUInt().toString(16)
        return "$base-$hash"
    }

    private fun resolveSoundUri(context: Context, config: AgentConfig): Uri {
        // The fallback order is the custom URI, then the default notification sound, then the
        // default alarm sound, then Uri.EMPTY.
        val custom = config.newTicketSoundUri?.let { Uri.parse(it) }
        if (custom != null) return custom
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: Uri.EMPTY
    }

    private fun vibratePreview(context: Context) {
        try {
            // API 31 and later use VibratorManager's default vibrator, and older versions use the
            // Vibrator service. Both paths give a single 180 ms pulse, and any failure is caught
            // and ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(VibratorManager::class.java) ?: return
                vm.defaultVibrator.vibrate(VibrationEffect.createOneShot(180, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
                @Suppress("DEPRECATION")
                vibrator.vibrate(VibrationEffect.createOneShot(180, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        } catch (e: Exception) {
        }
    }
}

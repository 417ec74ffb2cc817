/*
 * Sets up two notification channels and builds the notifications posted in them. One is a silent,
 * ongoing notice shown while the current location is being fetched, and the other is an alert
 * explaining why saving failed. ensureChannels has to run before either is posted, because from
 * Android 8 a notification on a missing channel is not shown. Both notifications open MainActivity
 * through the same PendingIntent.
 */
package com.solbelix.kokopin

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * 通知。出す場面は「取得中の一時表示」と「保存できなかったとき」の2つ。
 */
object Notifier {

    const val CHANNEL_WORKING = "working"
    const val CHANNEL_ALERT = "alert"

    const val ID_WORKING = 1
    const val ID_ALERT = 2

    /**
     * Creating a channel that already exists keeps its importance and the user's settings, so this
     * can be called again on each start.
     */
    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_WORKING, "現在地の取得中", NotificationManager.IMPORTANCE_LOW)
                .apply {
                    description = "「ここピン」を押してから保存が終わるまでの数秒だけ出ます"
                    setShowBadge(false)   // 一時的な表示なのでバッジは残さない
                }
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ALERT, "保存できなかったとき", NotificationManager.IMPORTANCE_DEFAULT)
                .apply {
                    description = "位置情報の許可がないなど、保存できなかった理由をお知らせします"
                }
        )
    }

    /**
     * Only builds the notification, and the caller posts it. Being ongoing keeps it from being
     * swiped away while work is running.
     */
    fun working(ctx: Context): Notification =
        NotificationCompat.Builder(ctx, CHANNEL_WORKING)
            .setSmallIcon(R.drawable.ic_pin)
            .setContentTitle("現在地を取得しています…")
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(openAppIntent(ctx))
            .build()

    /** 保存失敗の理由を通知する。通知の許可が無ければ何もしない。 */
    fun alert(ctx: Context, text: String) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        val n = NotificationCompat.Builder(ctx, CHANNEL_ALERT)
            .setSmallIcon(R.drawable.ic_pin)
            .setContentTitle("保存できませんでした")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(ctx))
            .build()
        // Because ID_ALERT is fixed, a newer alert replaces the previous one instead of stacking.
        ctx.getSystemService(NotificationManager::class.java).notify(ID_ALERT, n)
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent.
     * CLEAR_TOP reuses an existing MainActivity instead of stacking another one. FLAG_IMMUTABLE is
     * required from Android 12.
     */
    private fun openAppIntent(ctx: Context): PendingIntent =
        PendingIntent.getActivity(
            ctx,
            0,
            Intent(ctx, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
}

/*
 * Runs one location capture per start. onStartCommand puts the service in the foreground, checks
 * permission and the device location switch, then launches a coroutine. That coroutine fetches a
 * fix within 25 seconds, inserts it through PlaceRepository, reports the result, and finally looks
 * up and attaches an address. Failure paths and successful completion end in finish, which clears
 * the shared running flag, removes the notification and stops the service. A start that arrives
 * while a capture is active only refreshes the notification and shows a toast.
 */
package com.solbelix.kokopin

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * ワンショットで現在地を取得して保存するためのフォアグラウンドサービス。
 */
class LocationSaveService : Service() {

    /**
     * Work starts on the main thread, and database calls move to IO. onDestroy cancels this scope,
     * which also stops a fetch still in progress.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the capture in flight; while it is active, further starts are treated as repeated
     * presses.
     */
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Notifier.ensureChannels(this)

        // 取得中にさらに押された場合は無視（サービス連打対策）
        val current = job
        if (current != null && current.isActive) {
            // A startForegroundService call still expects startForeground even when busy. Errors
            // are ignored because the running capture already holds the foreground.
            try {
                startForeground(
                    Notifier.ID_WORKING, Notifier.working(this),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
                )
            } catch (_: Exception) { }
            Feedback.accepted(this)
            Feedback.toast(this, "保存中です。少しお待ちください")
            return START_NOT_STICKY
        }

        val hasLocation = Perms.hasLocation(this)
        // Enters the foreground before any check, so even early failure paths have met the
        // foreground requirement before finishing.
        val foregrounded = goForeground(withLocationType = hasLocation)

        if (!hasLocation) {
            finishWithFailure("位置情報の許可がありません。Kokopin を開いて許可してください")
            return START_NOT_STICKY
        }
        // A false result means only the shortService type was used, or none at all, so location
        // access is not assured.
        if (!foregrounded) {
            finishWithFailure("位置情報を取りに行けませんでした。もう一度押してください")
            return START_NOT_STICKY
        }
        if (!Perms.locationSwitchOn(this)) {
            finishWithFailure("スマホの位置情報がオフです。クイック設定でオンにしてください")
            return START_NOT_STICKY
        }

        Feedback.accepted(this)
        Feedback.toast(this, "ここをピン中…")
        // Stays true until finish or onDestroy resets it.
        running = true

        job = scope.launch {
            // 25 秒以内に現在地が取れなければ諦める
            val loc = withTimeoutOrNull(25_000L) {
                LocationFetcher.fetch(this@LocationSaveService)
            }
            if (loc == null) {
                finishWithFailure("現在地が分かりませんでした。空が見える場所でもう一度どうぞ")
                return@launch
            }
            // A missing accuracy is stored as null and skips the warning below.
            val acc = if (loc.hasAccuracy()) loc.accuracy else null
            val repo = PlaceRepository.get(this@LocationSaveService)
            val id = withContext(Dispatchers.IO) {
                repo.insert(loc.latitude, loc.longitude, acc, System.currentTimeMillis())
            }

            // 精度が悪い場合もピンは立てるが、それを隠さない
            val accM = acc?.roundToInt()
            // For example, an accuracy of 143.6 rounds to 144, which exceeds 100 and gives the
            // ±144m message. Exactly 100 gives the plain message.
            val message = if (accM != null && accM > 100) {
                "ピンしました（少しずれているかも：±${accM}m）"
            } else {
                "ピンしました"
            }
            Feedback.success(this@LocationSaveService)
            Feedback.toast(this@LocationSaveService, message)

            // 住所検索はピン保存のあとに。失敗してもピン自体は残すのが契約
            val address = AddressLookup.lookup(this@LocationSaveService, loc.latitude, loc.longitude)
            if (address != null) {
                withContext(Dispatchers.IO) { repo.setAddress(id, address) }
            }

            finish()
        }
        return START_NOT_STICKY
    }

    /**
     * Returns true only when the location-typed foreground start succeeded.
     */
    private fun goForeground(withLocationType: Boolean): Boolean {
        val notification = Notifier.working(this)
        if (withLocationType) {
            try {
                startForeground(
                    Notifier.ID_WORKING, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
                )
                return true
            } catch (_: Exception) {
                // 位置情報タイプで立てられない場合は shortService で立てる
            }
        }
        return try {
            startForeground(
                Notifier.ID_WORKING, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE,
            )
            // False even on success, because the shortService type does not carry location access.
            false
        } catch (_: Exception) {
            false
        }
    }

    private fun finishWithFailure(text: String) {
        Feedback.failure(this)
        Feedback.toast(this, text)
        Notifier.alert(this, text)
        finish()
    }

    private fun finish() {
        running = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * The system calls these when a foreground time limit runs out; they stop the service without
     * any failure feedback.
     */
    override fun onTimeout(startId: Int) = finish()
    override fun onTimeout(startId: Int, fgsType: Int) = finish()

    override fun onDestroy() {
        scope.cancel()
        running = false
        super.onDestroy()
    }

    companion object {
        /**
         * Readable from other classes but written only inside this service.
         */
        @Volatile var running: Boolean = false
            private set

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(
                ctx,
                Intent(ctx, LocationSaveService::class.java),
            )
        }
    }
}

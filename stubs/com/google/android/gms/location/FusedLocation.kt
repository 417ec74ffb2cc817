// Stand-in for Google Play services' fused location (com.google.android.gms.location), which this
// host cannot have. It holds only the members that LocationFetcher calls and does their work with
// the platform LocationManager, returning real play-services-tasks Tasks. See README.md, "stubs/".
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class CurrentLocationRequest private constructor(
    val priority: Int,
    val maxUpdateAgeMillis: Long,
    val durationMillis: Long,
) {
    class Builder {
        private var priority = Priority.PRIORITY_HIGH_ACCURACY
        private var maxUpdateAgeMillis = 60_000L
        private var durationMillis = 30_000L

        fun setPriority(priority: Int) = apply { this.priority = priority }
        fun setMaxUpdateAgeMillis(millis: Long) = apply { maxUpdateAgeMillis = millis }
        fun setDurationMillis(millis: Long) = apply { durationMillis = millis }
        fun build() = CurrentLocationRequest(priority, maxUpdateAgeMillis, durationMillis)
    }
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(ctx: Context) = FusedLocationProviderClient(ctx.applicationContext)
}

class FusedLocationProviderClient(private val ctx: Context) {
    private val manager: LocationManager get() = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** High accuracy takes the GPS where precise location is allowed, else the network's fix. */
    private fun provider(priority: Int): String =
        if (priority == Priority.PRIORITY_HIGH_ACCURACY &&
            ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    /** The newest fix the provider already has, or null. */
    val lastLocation: Task<Location>
        get() = try {
            Tasks.forResult(manager.getLastKnownLocation(provider(Priority.PRIORITY_HIGH_ACCURACY)))
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }

    /**
     * A cached fix no older than maxUpdateAgeMillis, else the next fix; null when none comes
     * within durationMillis. Cancelling the token stops listening.
     */
    fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken): Task<Location> {
        val source = TaskCompletionSource<Location>(token)
        val lm = manager
        val provider = provider(request.priority)
        try {
            val cached = lm.getLastKnownLocation(provider)
            if (cached != null &&
                (SystemClock.elapsedRealtimeNanos() - cached.elapsedRealtimeNanos) / 1_000_000 <= request.maxUpdateAgeMillis
            ) {
                source.trySetResult(cached)
                return source.task
            }
            val handler = Handler(Looper.getMainLooper())
            lateinit var listener: LocationListener
            val stop = {
                lm.removeUpdates(listener)
                handler.removeCallbacksAndMessages(null)
            }
            val finish = { fix: Location? ->
                stop()
                source.trySetResult(fix)
            }
            listener = LocationListener { finish(it) }
            lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            handler.postDelayed({ finish(null) }, request.durationMillis)
            token.onCanceledRequested { stop() }
        } catch (e: SecurityException) {
            source.trySetException(e)
        }
        return source.task
    }
}

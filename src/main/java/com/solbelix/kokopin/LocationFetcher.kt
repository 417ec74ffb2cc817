/*
 * Fetches one device location through the fused location provider as a suspend call. fetch first
 * asks for a fresh high-accuracy fix, waiting up to WAIT_MS, and only if that gives null or fails
 * does it read the cached last location, keeping it only when it is at most two minutes old.
 * awaitOrNull turns Play Services tasks into coroutine results and cancels the token when the
 * calling coroutine is cancelled.
 */
package com.solbelix.kokopin

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 精准定位。
 *
 * 先调 getCurrentLocation,明确要求高精度(PRIORITY_HIGH_ACCURACY ≈ GPS 级),
 * 当场拿一个新的定位;拿不到再用足够新的 lastLocation 缓存兜底。
 *
 * 职责:只管拿一个相对可靠的 Location,策略留给调用方。
 */
object LocationFetcher {

    /** 最长等这么久拿"现场"定位 */
    private const val WAIT_MS = 20000L

    /** lastLocation 兜底只接受这个时长内的缓存(2 分钟) */
    private const val FALLBACK_MAX_AGE_MS = 2 * 60_000L

    /**
     * 拿一个定位。
     * 都拿不到(没权限/关了定位/超时)返回 null。
     */
    @SuppressLint("MissingPermission") // 调用方已保证 FINE 或 COARSE 权限
    suspend fun fetch(ctx: Context): Location? {
        val client = LocationServices.getFusedLocationProviderClient(ctx)

        // 主路:现场拿一个新鲜定位(高精度),最多等 WAIT_MS。
        val cts = CancellationTokenSource()
        val request = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY) // 请求 GPS 级精度
            .setMaxUpdateAgeMillis(5_000)   // 缓存要“非常新”(≤5秒)才算现场，否则重定位
            .setDurationMillis(WAIT_MS)     // 最多等这么久再放弃
            .build()
        // runCatching turns a failed task into null, so control falls through to the cached
        // fallback instead of throwing to the caller.
        val current = runCatching { client.getCurrentLocation(request, cts.token).awaitOrNull(cts) }.getOrNull()
        if (current != null) return current

        // 兜底:缓存很新(≤2分钟)才用,太旧返回 null
        val last = runCatching { client.lastLocation.awaitOrNull(null) }.getOrNull() ?: return null
        // Location.time is wall-clock milliseconds, so the age is measured against
        // currentTimeMillis; e.g. a fix 90,000 ms old passes (≤120,000), while one 150,000 ms old
        // gives null.
        val age = System.currentTimeMillis() - last.time
        return if (age <= FALLBACK_MAX_AGE_MS) last else null
    }
}

/** 把 Play 定位的 Task 转成协程结果;任务失败时抛出异常。
 *  协程被取消时调 cts.cancel()。 */
internal suspend fun <T> Task<T>.awaitOrNull(cts: CancellationTokenSource?): T? =
    suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cts?.cancel() }
        // A successful task whose result is null resumes with null, which fetch treats as no
        // location.
        addOnCompleteListener { t ->
            if (t.isSuccessful) cont.resume(t.result)
            else cont.resumeWithException(t.exception ?: IllegalStateException("location task failed"))
        }
    }

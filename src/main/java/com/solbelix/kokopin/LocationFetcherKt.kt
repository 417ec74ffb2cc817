@file:JvmName("LocationFetcherKt")

package com.solbelix.kokopin

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 把 Play 定位的 Task 转成协程结果;任务失败时抛出异常。
 *  协程被取消时调 cts.cancel()。 */
internal suspend fun <T> Task<T>.awaitOrNull(cts: CancellationTokenSource?): T? =
    suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cts?.cancel() }
        // A successful task may still resume with a null result. A failed task resumes with its
        // exception, or with IllegalStateException if it has none.
        addOnCompleteListener { t ->
            if (t.isSuccessful) cont.resume(t.result)
            else cont.resumeWithException(t.exception ?: IllegalStateException("location task failed"))
        }
    }

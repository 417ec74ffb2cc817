/*
 * Gives short vibration patterns for the save steps, plus a toast helper. Each pattern goes
 * through vibrate, which does nothing when the VibratorManager service is unavailable. Patterns
 * use full amplitude and play once.
 */
package com.solbelix.kokopin

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.VibratorManager
import android.widget.Toast

/**
 * 触覚フィードバック。保存ができたか否かを目で見ずに伝える。
 * 触った手応え共通規則：短い=軽い／長い一打ち・二度打ち=できた／強い連続=だめ。
 */
object Feedback {

    private fun vibrate(ctx: Context, effect: VibrationEffect) {
        val vm = ctx.getSystemService(VibratorManager::class.java) ?: return
        vm.defaultVibrator.vibrate(effect)
    }

    /** 保存を受け付けた直後（短い一打ち：軽い）。 */
    fun accepted(ctx: Context) =
        vibrate(ctx, VibrationEffect.createOneShot(120, 255))

    /** 保存できた（長い一打ち：できた）。 */
    fun success(ctx: Context) =
        vibrate(ctx, VibrationEffect.createOneShot(600, 255))

    /** 保存できなかった（強い三連打：だめ）。 */
    fun failure(ctx: Context) =
        vibrate(ctx, VibrationEffect.createWaveform(
            longArrayOf(0, 150, 120, 150, 120, 150),
            intArrayOf(0, 255, 0, 255, 0, 255), -1))

    /** メモの保存完了（二度打ち：できた）。 */
    fun memoSaved(ctx: Context) =
        vibrate(ctx, VibrationEffect.createWaveform(
            longArrayOf(0, 300, 200, 300),
            intArrayOf(0, 255, 0, 255), -1))

    /** メインスレッドで長めのトーストを出す。 */
    fun toast(ctx: Context, text: String) {
        // Uses the application context and posts to the main looper, so callers on any thread can
        // show the toast.
        val app = ctx.applicationContext
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(app, text, Toast.LENGTH_LONG).show()
        }
    }
}

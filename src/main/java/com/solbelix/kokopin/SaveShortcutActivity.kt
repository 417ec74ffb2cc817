/*
 * Starts LocationSaveService once, when the activity resumes, then finishes after 600 ms with the
 * close transition disabled.
 */
package com.solbelix.kokopin

import android.app.Activity

/**
 * ショートカットから起動される、短命な画面。
 *
 * 前面になった Activity から保存サービスを起動し、少し待ってからすぐ消える。
 * 閉じるときのアニメーションは無し。
 */
class SaveShortcutActivity : Activity() {

    private var started = false

    override fun onResume() {
        super.onResume()
        // This stops a later resume of this instance from starting the service again.
        if (started) return   // 1回だけ起動（再表示で二重に起動しない）
        started = true

        // 取得＋保存はサービスが担当する。ここはトリガーだけ。
        LocationSaveService.start(this)

        // 少し間をおいて自分を閉じる。閉じるアニメも無し。
        window.decorView.postDelayed({
            finish()
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        }, 600)
    }
}

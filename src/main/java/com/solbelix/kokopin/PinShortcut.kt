/*
 * Builds the home-screen shortcut that launches SaveShortcutActivity, asks the launcher to pin it,
 * and checks whether it is pinned and enabled.
 */
package com.solbelix.kokopin

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon

/**
 * ホーム画面の固定ショートカット（押すと SaveShortcutActivity を起動）。
 *
 * 固定されているかどうかはランチャーの一覧（getPinnedShortcuts）で確認する。
 */
object PinShortcut {

    private const val ID = "pin_here"

    /**
     * The fixed ID lets isPinned find this shortcut among the pinned ones. Shortcut intents need
     * an action, hence ACTION_VIEW.
     */
    private fun info(ctx: Context): ShortcutInfo =
        ShortcutInfo.Builder(ctx, ID)
            .setShortLabel(ctx.getString(R.string.shortcut_short))
            .setLongLabel(ctx.getString(R.string.shortcut_long))
            .setIcon(Icon.createWithResource(ctx, R.mipmap.ic_shortcut))
            .setIntent(
                Intent(ctx, SaveShortcutActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_NO_ANIMATION
                    )
            )
            .build()

    /** ランチャーに固定済みで、有効なショートカットがあれば true。 */
    fun isPinned(ctx: Context): Boolean =
        ctx.getSystemService(ShortcutManager::class.java)
            ?.pinnedShortcuts
            ?.any { it.id == ID && it.isEnabled } == true

    /** ランチャーが対応していなければ false。 */
    fun request(ctx: Context): Boolean {
        val sm = ctx.getSystemService(ShortcutManager::class.java) ?: return false
        if (!sm.isRequestPinShortcutSupported) return false
        // True means the request was sent, not that the user accepted it. The null callback gets
        // no confirmation, so the pin can only be checked later through isPinned.
        return sm.requestPinShortcut(info(ctx), null)
    }
}

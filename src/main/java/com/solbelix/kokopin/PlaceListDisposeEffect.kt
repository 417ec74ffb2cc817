/*
 * Removes the stored observer from the stored lifecycle when Compose disposes the effect, which
 * stops its lifecycle callbacks.
 */
package com.solbelix.kokopin

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class PlaceListDisposeEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}

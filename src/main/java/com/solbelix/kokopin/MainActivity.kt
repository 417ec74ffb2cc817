/*
 * Hosts the Compose UI, showing the place list when location permission is granted and the
 * permission screen otherwise. The permission flags are Compose state, so refreshing them in
 * onCreate, onResume or the PermissionScreen callback recomposes the screen. Permissions changed
 * in system settings therefore take effect on return.
 */
package com.solbelix.kokopin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {

    /**
     * Read during composition, so each new value swaps the shown screen.
     */
    private var hasLocation by mutableStateOf(false)
    private var hasPrecise by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Notifier.ensureChannels(this)
        refreshPermissions()
        setContent {
            AppTheme {
                if (hasLocation) {
                    // hasPrecise reports fine location separately, since coarse-only permission
                    // still opens the list.
                    PlaceListScreen(hasPrecise)
                } else {
                    PermissionScreen(::refreshPermissions)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshPermissions()
    }

    private fun refreshPermissions() {
        hasLocation = Perms.hasLocation(this)
        hasPrecise = Perms.hasFine(this)
    }
}

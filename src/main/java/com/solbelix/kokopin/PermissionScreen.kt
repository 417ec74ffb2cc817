/*
 * Shows an onboarding screen that explains the app and asks for location and notification
 * permissions. When location looks permanently denied, it switches to a view that sends the user
 * to system settings. PermissionScreen keeps a denial flag from isDeniedForever in Compose state.
 * That helper combines the current grant, the platform's rationale flag and a boolean stored in
 * SharedPreferences. The flag is recomputed after each permission request returns, and the
 * caller's onChanged runs then and on the recheck button, so the caller decides what to do with
 * the new grant state. openAppSettings opens the system details page for this package.
 */
package com.solbelix.kokopin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.edit

@Composable
fun PermissionScreen(onChanged: () -> Unit) {
    val context = LocalContext.current
    // The screen must be hosted where LocalContext is an Activity; the cast throws otherwise. The
    // Activity is needed for the rationale check and for SharedPreferences.
    val activity = context as Activity
    val prefs = remember { activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    // Evaluated once on first composition and afterwards updated only in the launcher callback, so
    // granting in system settings and coming back does not by itself flip this state.
    val deniedForever = remember { mutableStateOf(isDeniedForever(activity, prefs)) }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The flag is refreshed before onChanged so that, if the caller keeps this screen, it
        // already shows the right branch. After a request that made the denial permanent, the
        // rationale flag is now false and the stored key is true, so this becomes true.
        deniedForever.value = isDeniedForever(activity, prefs)
        onChanged()
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState())) {
        // ヒーロー
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(bottomStart = 36.dp, bottomEnd = 36.dp)).background(Kp.brand)
        ) {
            Column(Modifier.statusBarsPadding().padding(start = 24.dp, top = 40.dp, end = 24.dp, bottom = 36.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.size(64.dp).clip(RoundedCornerShape(20.dp)).background(Kp.glass), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.LocationOn, null, Modifier.size(36.dp), tint = Color.White)
                }
                Text("Kokopin", color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 32.sp)
                Text("ここ、いいな。を残そう", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                Text(
                    "気になったお店、また行きたい景色、次に回る訪問先。ボタンを1回押すだけで今いる場所をピンして、あとで見返したり送ったりできます。",
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 14.sp
                )
            }
        }

        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text("このアプリでできること", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                    Promise(Icons.Filled.LocationOn, "今の場所を1回でピン", "地図の底がすべり上がって、対象が確定してからは地図が自動で縮んで邪魔にならない")
                    Promise(Icons.Filled.Notifications, "通知からすぐピン", "「今すぐ保存」ボタンで、開いていない画面からも即ピン")
                    Promise(Icons.Outlined.Share, "リンクでかんたん共有", "TwitterやLINEに貼ると、地図のプレビュー付きカードとして届く")
                }
            }

            // The request button appears only while the system dialog can still be shown.
            // Otherwise launching would return immediately without a prompt, so the settings route
            // is offered instead.
            if (!deniedForever.value) {
                GradientButton("はじめる", modifier = Modifier.fillMaxWidth(), icon = Icons.Filled.LocationOn, minHeight = 58.dp, elevated = true) {
                    // All three permissions go in one request, and the callback fires once with
                    // the combined result. On platform versions that lack POST_NOTIFICATIONS, that
                    // entry cannot be granted.
                    launcher.launch(arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.POST_NOTIFICATIONS
                    ))
                }
            } else {
                Text(
                    "位置情報が「許可しない」になっています。設定の「権限 → 位置情報」で「アプリの使用中のみ許可」を選び、「正確な位置情報を使用」をオンにして戻ってきてください。",
                    style = MaterialTheme.typography.bodyMedium
                )
                GradientButton("設定を開く", modifier = Modifier.fillMaxWidth()) { openAppSettings(context) }
                // Recheck only calls onChanged; deniedForever itself is not recomputed here.
                TextButton(onClick = onChanged, modifier = Modifier.fillMaxWidth()) { Text("再チェック") }
            }
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}

@Composable
private fun Promise(icon: ImageVector, title: String, body: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BrandBadge(icon, 40.dp, true)
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(body, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * The preferences file name and key under which the "denied at least once" marker persists across
 * launches.
 */
private const val PREFS = "app"
private const val KEY_DENIED_ONCE = "denied_location_once"

/**
 * Tells "never asked" apart from "denied for good", since both report the rationale flag as false.
 * Example: on first launch, location is not granted, the rationale flag is false and the key is
 * absent, so the result is false. After one denial, the rationale flag is true, so the key is
 * saved and the result is false. After a permanent denial, the rationale flag is false and the key
 * is true, so the result is true. A grant always returns false, and the key is never cleared.
 */
private fun isDeniedForever(activity: Activity, prefs: SharedPreferences): Boolean {
    if (Perms.hasLocation(activity)) return false
    val canAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
    if (canAskAgain) {
        prefs.edit { putBoolean(KEY_DENIED_ONCE, true) }
        return false
    }
    return prefs.getBoolean(KEY_DENIED_ONCE, false)
}

fun openAppSettings(ctx: Context) {
    // The package-scheme Uri built from this app's name targets its own details page.
    // FLAG_ACTIVITY_NEW_TASK lets the call work even when ctx is not an Activity.
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    ctx.startActivity(intent)
}

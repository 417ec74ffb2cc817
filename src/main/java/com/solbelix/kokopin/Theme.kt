package com.solbelix.kokopin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** アプリ全体のテーマ。色は Kp の3色から。 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Kp.Rose, secondary = Kp.Coral, tertiary = Kp.Violet),
        content = content,
    )
}

/** ブランドのグラデーションで塗った、白い文字のボタン。 */
@Composable
fun GradientButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    minHeight: Dp = 48.dp,
    elevated: Boolean = false,
    onClick: () -> Unit,
) = BrandButton(text, modifier.then(if (elevated) Modifier.shadow(8.dp, CircleShape) else Modifier),
    icon, minHeight, Kp.brand, Color.White, onClick)

/** 薄いグラデーションの控えめなボタン。 */
@Composable
fun SoftButton(text: String, modifier: Modifier = Modifier, leadingIcon: ImageVector? = null, onClick: () -> Unit) =
    BrandButton(text, modifier, leadingIcon, 48.dp, Kp.brandSoft, MaterialTheme.colorScheme.onSurface, onClick)

@Composable
private fun BrandButton(
    text: String, modifier: Modifier, icon: ImageVector?, minHeight: Dp, fill: Brush, color: Color, onClick: () -> Unit,
) {
    Row(
        modifier.heightIn(min = minHeight).clip(CircleShape).background(fill)
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, tint = color)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, color = color, fontWeight = FontWeight.Bold)
    }
}

/** 角丸のバッジにアイコン。soft は薄いグラデーション。 */
@Composable
fun BrandBadge(icon: ImageVector, size: Dp, soft: Boolean) {
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(if (soft) Kp.brandSoft else Kp.brand),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(size * 0.55f), tint = if (soft) Kp.Rose else Color.White)
    }
}

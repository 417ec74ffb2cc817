/*
 * Holds the three brand colors and the brushes built from them. brandSoft reuses the same colors
 * at low alpha, and glass is a translucent white, so changing a base color changes both gradients.
 */
package com.solbelix.kokopin

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * ブランドのグラデーション色。3色＝コーラル→ローズ→バイオレット。
 */
object Kp {
    val Coral = Color(0xFFFF8A65)
    val Rose = Color(0xFFF0607A)
    val Violet = Color(0xFF7B5CD6)

    /** コーラル→ローズ→バイオレットのグラデーション。 */
    val brand: Brush = Brush.linearGradient(listOf(Coral, Rose, Violet))

    /** 同じ3色を薄くしたグラデーション。 */
    val brandSoft: Brush = Brush.linearGradient(listOf(
        Coral.copy(alpha = 0.16f),
        Rose.copy(alpha = 0.14f),
        Violet.copy(alpha = 0.16f)))

    /** 半透明の白（ガラス風の面）。 */
    val glass = Color.White.copy(alpha = 0.20f)
}

package com.solbelix.kokopin

/**
 * タグは「|」区切りの1つの文字列で持つ。
 */
object TagCodec {

    /** 1タグを整える（区切り文字を除去し、改行は空白にして、20文字まで） */
    fun clean(t: String): String = t
        .replace("|", "")   // 区切り文字の衝突防止
        .replace("\n", " ") // 改行は空白に
        .trim()
        .take(20)

    /** 入力値の列 → 保存する文字列（空白/重複は除去して整える） */
    fun encode(tags: List<String>): String = tags
        .map { clean(it) }
        .filter { it.isNotEmpty() }
        .distinct()
        .joinToString("|")

    /** 保存文字列 → タグの列 */
    fun decode(s: String): List<String> = s.split("|")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
}

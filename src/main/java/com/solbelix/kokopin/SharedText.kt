/*
 * Splits shared text into a shop name, an address and a URL. parse takes the first http(s) URL in
 * the body and keeps only the trimmed, non-empty lines that do not begin with "http". The address
 * is searched for from the second line onward, falling back to the second line itself. The name
 * comes from the first line or from the subject.
 */
package com.solbelix.kokopin

/**
 * 共有テキストから店名/住所/URLを取り出す。
 */
data class SharedText(
    val name: String,
    val address: String,
    val url: String
) {
    companion object {
        private val URL_RE = Regex("https?://\\S+")

        fun parse(subject: String, text: String): SharedText {
            val url = URL_RE.find(text)?.value?.trimEnd(*charArrayOf()) ?: ""

            // URL行以外を意味ある行に
            val lines = text.lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("http") }

            // 住所らしき行: 2行目以降で住所らしいもの。なければ2行目
            val address = lines.drop(1).firstOrNull { looksLikeAddress(it) }
                ?: lines.getOrNull(1)
                ?: ""

            // 店名: 1行目。先頭が住所っぽく1行だけなら件名を使う
            val first = lines.firstOrNull()
            // With no usable lines, the subject is the name. A lone address-like line also gives
            // way to the subject, but two or more lines always keep the first one.
            val name = when {
                first == null -> subject.trim()
                looksLikeAddress(first) && lines.size == 1 -> subject.trim()
                else -> first
            }

            // The name is cut to 80 characters and the address to 120, so long shared text cannot
            // grow these fields without limit.
            return SharedText(
                name = name.take(80),
                address = address.removePrefix("").replace(Regex(""), "").trim().take(120),
                url = url
            )
        }

        private fun looksLikeAddress(s: String): Boolean {
            if (s.startsWith("")) return true
            return Regex("(都|道|府|県).+(市|区|町|村)").containsMatchIn(s) ||
                Regex("").containsMatchIn(s)
        }
    }
}

/*
 * Takes text shared into the app through ACTION_SEND, resolves it to coordinates and saves it as a
 * new pin, then closes itself. The subject and text are parsed by SharedText and located by
 * ShareResolver under a 12-second limit. The pin is written through PlaceRepository on the IO
 * dispatcher. A Feedback signal and a toast report success or failure.
 */
package com.solbelix.kokopin

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** 共有されたテキストから場所を読み取り、ピンとして保存する。 */
class ShareImportActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Text is read only from ACTION_SEND intents, and any other action gives an empty string;
        // the subject is read whatever the action.
        val text = intent?.takeIf { it.action == Intent.ACTION_SEND }
            ?.getStringExtra(Intent.EXTRA_TEXT) ?: ""
        val subject = intent?.getStringExtra(Intent.EXTRA_SUBJECT) ?: ""

        lifecycleScope.launch {
            val parsed = SharedText.parse(subject, text)
            // withTimeoutOrNull returns null after 12,000 ms, so a slow lookup takes the same
            // failure path as a failed one.
            val result = withTimeoutOrNull(12_000) {
                ShareResolver.locate(this@ShareImportActivity, parsed)
            }

            if (result == null) {
                Feedback.failure(this@ShareImportActivity)
                Feedback.toast(this@ShareImportActivity, "場所を読み取れませんでした。Google マップの「共有」から送ってください")
                finish()
                return@launch
            }

            // A parsed name wins; otherwise placeName is tried on the expanded result, and the
            // name stays empty if neither gives one.
            val name = parsed.name.ifBlank {
                result.expanded?.let { ShareResolver.placeName(it) }.orEmpty()
            }
            val repo = PlaceRepository.get(this@ShareImportActivity)

            withContext(Dispatchers.IO) {
                // insert runs first because its returned id keys the text and address updates that
                // follow.
                val pid = repo.insert(result.lat, result.lng, null, System.currentTimeMillis())
                repo.updateText(pid, name, "", null, parsed.url)
                // A shared address is stored as given; only a blank one triggers a reverse lookup,
                // and a null lookup leaves the address unset.
                if (parsed.address.isNotBlank()) {
                    repo.setAddress(pid, parsed.address)
                } else {
                    AddressLookup.lookup(this@ShareImportActivity, result.lat, result.lng)?.let {
                        repo.setAddress(pid, it)
                    }
                }
            }

            Feedback.success(this@ShareImportActivity)
            Feedback.toast(this@ShareImportActivity, "${name.ifBlank { "" }}」をピンしました")
            finish()
        }
    }
}

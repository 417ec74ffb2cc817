/*
 * Wraps a repository action as a coroutine block that calls it with repo.
 */
package com.solbelix.kokopin

import kotlinx.coroutines.CoroutineScope

internal fun ioBlock(
    repo: PlaceRepository,
    block: (PlaceRepository) -> Unit,
): suspend CoroutineScope.() -> Unit =
    { block(repo) }

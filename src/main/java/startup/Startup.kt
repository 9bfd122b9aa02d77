package startup

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** The meeting's startup; the native media clients it would prepare are stand-ins that need no loading. */
class StartupController

/** The startup work that a join launches without awaiting it; there is none beyond what the join does. */
class StartupTask(
    private val startupController: StartupController,
    private val continuation: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = Unit
}

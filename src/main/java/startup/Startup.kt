package startup

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import utils.DeviceUtils
import kotlin.coroutines.Continuation

/** Gathers the app and device facts that the media clients report once a meeting starts. */
class StartupController(private val context: Context) {
    fun startup() = DeviceUtils.initialize(context)
}

/** The startup work that a join launches without awaiting it. */
class StartupTask(
    private val startupController: StartupController,
    private val continuation: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = startupController.startup()
}

package state

import egl.EglCore

/** Makes the EGL core that video views render with. */
class VideoSupport {
    fun createEglCore() = EglCore()
}

/* Stand-in for the EGL core that video views render with: there is no GL context here, so it holds none. */
package egl

class EglCore

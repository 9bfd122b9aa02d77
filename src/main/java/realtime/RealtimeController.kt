/*
 * Wraps the shared audio client controller and has no behaviour of its own.
 */
package realtime

import audioclient.AudioClientController

class RealtimeController(val audioClientController: AudioClientController)

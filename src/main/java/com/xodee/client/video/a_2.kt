package com.xodee.client.video

import device.MediaDevice
import java.util.function.Predicate

/** Matches a device whose type has the given ordinal. */
class a_2(private val ordinal: Int) : Predicate<MediaDevice> {
    override fun test(device: MediaDevice) = device.type.ordinal == ordinal
}

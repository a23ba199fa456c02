/*
 * One shared instance, reached through signal(), stands for every such event.
 */
package io.gallero.sdk.ui.utils.events

/** An event that carries nothing. */
class Signal private constructor() {
    companion object {
        private val SIGNAL = Signal()

        @JvmStatic
        fun signal(): Signal = SIGNAL
    }
}

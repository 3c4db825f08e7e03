package forward

import java.io.Serializable

/** Handed in by the library's caller: forwards a result code and value to [receiver]. */
class ResultForwarder(val receiver: Receiver) {
    fun interface Receiver {
        /**
         * A fun interface, so a caller can pass a lambda, as the tests do.
         */
        fun deliver(resultCode: Int, value: Serializable)
    }
}

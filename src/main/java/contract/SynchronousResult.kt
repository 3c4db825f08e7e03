package contract

/** A result that is already known when the request is made, so no activity needs to be started. */
class SynchronousResult(val value: Any?)

/*
 * Forwards each Result to the owner's current onStateChanged, dropping it when none is set.
 */
package app.webview

import app.result.Result

class StateForwarder(private val owner: Orchestrator) : (Result) -> Unit {
    override fun invoke(result: Result) {
        owner.onStateChanged?.invoke(result)
    }
}

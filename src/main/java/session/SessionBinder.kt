/*
 * Session types: a controller that keeps task results by sequence number, a session core that
 * wraps a player and a released flag, and a remote session that sends a slot for a sequence
 * number. sendResult files a result under its sequence number.
 */
package session

import player.Payload
import player.Slot

class Controller {
    @JvmField val results = HashMap<Int, TaskResult>()
}

class TaskResult(@JvmField val resultCode: Int)

class WrappedPlayer {
    @JvmField var payload: Payload? = null

    fun applyPayload(payload: Payload) {
        this.payload = payload
    }
}

class SessionCore(@JvmField val player: WrappedPlayer) {
    @JvmField var released = false

    fun isReleased() = released
}

// The other process hands it in.
fun interface RemoteSession {
    fun send(seq: Int, slot: Slot)
}

interface PlayerTask {
    fun forward(player: WrappedPlayer, controller: Controller)
}

interface SessionTask {
    fun reply(session: RemoteSession, seq: Int)
}

interface ResultSink {
    fun handleResult(session: SessionCore, controller: Controller, seq: Int): Any?
}

object SessionBinder {
    fun sendResult(session: SessionCore, controller: Controller, seq: Int, result: TaskResult) {
        // A repeated seq overwrites the earlier result.
        controller.results[seq] = result
    }
}

/*
 * Runs a WebSocket server on the given port that relays each text or binary message it receives to
 * all connected clients, the sender included. App code can push a text command to the same clients
 * through sendCommand, and an error on a connection closes that connection.
 */
package com.dalvirel.tvgamescast.cast.websocket

import java.net.InetSocketAddress
import java.nio.ByteBuffer

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

import timber.log.Timber

class CommandServer(port : Int) : WebSocketServer(InetSocketAddress(port)){

    init {
        // A port left in TIME_WAIT by a closed connection can be bound again at once.
        isReuseAddr = true
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        Timber.d("%s onOpen!", conn.remoteSocketAddress.address.hostAddress)
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        Timber.d("%s onClose!", conn.toString())
    }

    override fun onMessage(conn: WebSocket, message: String) {
        broadcast(message)
        Timber.d("$conn: $message")
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        broadcast(message.array())
        Timber.d("$conn: $message")
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        Timber.e("onError %s", ex.message)
        ex.printStackTrace()
        // conn is null when the error is not tied to one connection, such as a failure to start
        // the server, and then nothing is closed.
        if( conn != null ) {
            conn.close()
        }
    }

    override fun onStart() {
        Timber.d("Server started!")
    }

    /**
     * The command goes to every open connection; when no clients are connected, nothing is sent.
     */
    fun sendCommand(command: String) {
        Timber.d("sendCommand $command")
        broadcast(command)
    }
}

// Stand-in for the platform's public ticker websocket: a minimal WebSocket endpoint on 127.0.0.1 (its own port, the
// JDK HTTP server cannot upgrade). A {"request": "subscribe", "channelId": "tickers-<exchange>-*"} text frame is answered
// with {"ticker": {pair: tick}} from the state's tickers of that exchange.
package standin.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread

class TickerSocket(private val state: State) {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    fun start() {
        thread(isDaemon = true, name = "standin-ticker-socket") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { runCatching { serve(socket) }; socket.close() }
            }
        }
    }

    fun stop() = server.close()

    @Suppress("DEPRECATION")
    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        val lines = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }.toList()
        val key = lines.firstOrNull { it.startsWith("Sec-WebSocket-Key:", true) }?.substringAfter(":")?.trim() ?: return
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        out.flush()
        while (true) {
            val head = input.readUnsignedByte()
            val second = input.readUnsignedByte()
            var length = (second and 0x7f).toLong()
            if (length == 126L) length = input.readUnsignedShort().toLong() else if (length == 127L) length = input.readLong()
            val mask = ByteArray(4).also { if (second and 0x80 != 0) input.readFully(it) }
            val payload = ByteArray(length.toInt()).also { input.readFully(it) }
            for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            when (head and 0x0f) {
                0x8 -> return frame(out, 0x8, payload)
                0x9 -> frame(out, 0xA, payload)
                0x1 -> answer(String(payload))?.let { frame(out, 0x1, it.toByteArray()) }
            }
        }
    }

    private fun answer(text: String): String? {
        val request = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return null
        if (request.str("request") != "subscribe") return null
        val exchange = request.str("channelId")?.removePrefix("tickers-")?.substringBeforeLast("-")
        val tickers = synchronized(state) { state.exchange(exchange)?.obj("_tickers")?.deepCopy() } ?: JsonObject()
        return JsonObject().apply { add("ticker", tickers) }.toString()
    }

    private fun frame(out: OutputStream, opcode: Int, payload: ByteArray) {
        val frame = ByteArrayOutputStream()
        frame.write(0x80 or opcode)
        when {
            payload.size < 126 -> frame.write(payload.size)
            payload.size < 65536 -> { frame.write(126); frame.write(payload.size shr 8); frame.write(payload.size and 0xff) }
            else -> { frame.write(127); for (shift in 56 downTo 0 step 8) frame.write((payload.size.toLong() shr shift).toInt() and 0xff) }
        }
        frame.write(payload)
        out.write(frame.toByteArray())
        out.flush()
    }
}

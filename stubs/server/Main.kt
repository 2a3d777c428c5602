// Stand-in for the trading platform's server: starts it alone on the port given (0 or none: a free one) and prints
// its base URL and the ticker websocket URL.
package standin.server

fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 0).start()
    println(server.baseUrl)
    println(server.wsUrl)
    Thread.currentThread().join()
}

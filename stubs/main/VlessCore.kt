// Stand-in for the native VLESS proxy core that a real build embeds: none that Maven Central serves
// runs on the JVM. It opens and keeps a TCP connection to the server that the link names, and
// neither speaks VLESS nor moves the tunnel's packets.
package libvless

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

object VlessCore {
    private var socket: Socket? = null

    // Throws the connection's own error when the server can't be reached; stop() aborts a pending connect.
    fun start(link: String, tunFd: Int) {
        val uri = URI(link)
        Socket().also { socket = it }.connect(InetSocketAddress(uri.host, uri.port), 10_000)
    }

    fun stop() {
        socket?.close()
        socket = null
    }
}

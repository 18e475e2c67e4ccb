package io.bravolix.connect

import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.Base64

object Config {
    // A vless:// key is kept as it is; a subscription link is fetched (blocking, so call it off the
    // main thread) and its first vless:// line, plain or base64-encoded, is taken.
    fun resolveKey(text: String): String {
        val t = text.trim()
        if (t.startsWith("vless://")) return t
        if (!t.startsWith("http://") && !t.startsWith("https://")) throw IllegalArgumentException("Нужен vless:// ключ или ссылка подписки")
        val body = try { URL(t).readText() } catch (e: Exception) { throw Exception("Не удалось загрузить подписку: ${e.message}") }
        val lines = if ("vless://" in body) body else runCatching { String(Base64.getMimeDecoder().decode(body.trim())) }.getOrDefault("")
        return lines.lines().map { it.trim() }.firstOrNull { it.startsWith("vless://") }
            ?: throw IllegalArgumentException("В подписке нет vless:// ключа")
    }

    // The server's name after '#', or its host where the link has none.
    fun nameOf(link: String): String =
        link.substringAfter('#', "").ifEmpty { null }?.let { URLDecoder.decode(it, "UTF-8") } ?: URI(link).host
}

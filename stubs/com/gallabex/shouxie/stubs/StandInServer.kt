// Stand-in for the app's two outside servers, reached through the JVM's proxy settings (http.proxyHost/http.proxyPort):
// the pay check (billing, not rebuilt: it always answers unpaid) and the handwriting generator (a renderer, not rebuilt:
// it answers a blank PNG page, a tenth of the requested width and height).
package com.gallabex.shouxie.stubs

import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

object StandInServer {

    private val server by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", System.getProperty("http.proxyPort").toInt()), 0).apply {
            createContext("/panduanzhifu/") { exchange ->
                val body = """{"status":"unpaid"}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            createContext("/shouxie/generate") { exchange ->
                val query = exchange.requestURI.rawQuery.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
                val page = BufferedImage(query.getValue("width").toInt() / 10, query.getValue("height").toInt() / 10, BufferedImage.TYPE_INT_RGB)
                page.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, page.width, page.height) }
                val png = ByteArrayOutputStream().also { ImageIO.write(page, "png", it) }.toByteArray()
                exchange.responseHeaders.add("Content-Type", "image/png")
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.use { it.write(png) }
            }
            start()
        }
    }

    fun start() {
        server
    }
}

package com.gallabex.shouxie

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.gallabex.shouxie.stubs.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File

// 启动: mvn test -Dtest=Launch, 把首页画到 target/screen.png
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {

    @Test
    fun start() {
        StandInServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(200) { if (ShadowLog.getLogsForTag("aaa").isEmpty()) Thread.sleep(50) }
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // last throws when no line was logged within those 10 seconds.
        println("pay check: " + ShadowLog.getLogsForTag("aaa").last().msg)
    }
}

package com.gallabex.shouxie

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import com.gallabex.shouxie.page1.HomeFragment
import com.gallabex.shouxie.stubs.StandInServer
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.ProxySelector

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val context get() = RuntimeEnvironment.getApplication() as Context

    @Before
    fun standIn() = StandInServer.start()

    /**
     * setup moves the activity through create, start and resume, which builds the home view and
     * fires its pay check.
     */
    private fun launch() = payCheck { controller = Robolectric.buildActivity(MainActivity::class.java).setup() }

    // 首页每次建视图都查询一次付费, 等它答完
    private fun payCheck(action: () -> Unit) {
        fun checks() = ShadowLog.getLogsForTag("aaa").count { "付费" in it.msg }
        // The target is fixed before the action runs: with two matching lines already logged,
        // waitFor returns once a third appears.
        val count = checks() + 1
        action()
        waitFor { checks() >= count }
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            // Idling runs main-thread work posted by background requests, and the sleep gives
            // those threads time; after 10 seconds the assertion fails the test.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    // 只在测试里的服务器, 回答已付费
    private fun launchPaid() {
        // Port 0 takes any free port, and the "/" context answers every path, the pay check
        // included.
        val paid = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        paid.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write("""{"status":"payed"}""".toByteArray()) }
        }
        paid.start()
        val proxy = ProxySelector.getDefault()
        ProxySelector.setDefault(ProxySelector.of(paid.address))
        try {
            launch()
        } finally {
            ProxySelector.setDefault(proxy)
            paid.stop(0)
        }
    }

    private fun destination() = activity.findNavController(R.id.nav_host_fragment).currentDestination!!.id

    private fun fragment() =
            (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
                    .childFragmentManager.fragments[0]

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun goHome() = payCheck { click(R.id.navigation_home_item) }

    private fun type(text: String) = activity.findViewById<EditText>(R.id.editText).setText(text)

    /**
     * commit writes synchronously, so the next click already sees the new usage count.
     */
    private fun clicks(count: Int) =
            context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE).edit().putInt("CLICK_COUNT", count).commit()

    private fun previewUrl() = Uri.parse(fragment().requireArguments().getString("new"))

    private fun downloadUrl(): Uri {
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        return shadowOf(downloads.getRequest(downloads.requestCount - 1L)).uri
    }

    @Test
    fun startShowsHomeWithTheBar() {
        launch()
        assertEquals(R.id.navigation_home, destination())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nav_view).visibility)
    }

    @Test
    fun payCheck() {
        launch()
        assertNull(SharePayed.getString("payed", context))
        assertFalse((fragment() as HomeFragment).payed)

        controller.pause().stop().destroy()
        launchPaid()
        assertEquals("1", SharePayed.getString("payed", context))
        assertTrue((fragment() as HomeFragment).payed)
    }

    @Test
    fun buttonsReachTheirScreensAndTheBarBringsTheUserHome() {
        launch()
        for ((button, screen) in listOf(
                R.id.button_setting to R.id.settingFragment,
                R.id.yourButton to R.id.shangseFragment,
                R.id.yourButton7 to R.id.canshuFragment)) {
            click(button)
            assertEquals(screen, destination())
            goHome()
            assertEquals(R.id.navigation_home, destination())
        }
    }

    @Test
    fun typedTextIsKept() {
        launch()
        type("床前明月光")
        controller.pause().stop().destroy()
        launch()
        assertEquals("床前明月光", activity.findViewById<EditText>(R.id.editText).text.toString())
    }

    @Test
    fun previewShowsTheSheet() {
        launch()
        type("春眠 不觉晓")
        click(R.id.yourButton6)
        assertEquals(R.id.touxiangFragment, destination())
        assertEquals("春眠 不觉晓", previewUrl().getQueryParameter("text"))
        assertEquals("ziti1", previewUrl().getQueryParameter("font"))
        val image = fragment().requireView() as ImageView
        waitFor { image.drawable != null }
        assertEquals(248, image.drawable.intrinsicWidth)
        assertEquals(350, image.drawable.intrinsicHeight)

        goHome()
        // An empty text falls back to a default verse in the URL.
        type("")
        click(R.id.yourButton6)
        assertEquals("花谢花飞花满天，红消香断有谁怜。", previewUrl().getQueryParameter("text"))
    }

    @Test
    fun downloadIsHandedToTheDownloadManager() {
        launch()
        type("白日依山尽")
        click(R.id.yourButton5)
        assertEquals("白日依山尽", downloadUrl().getQueryParameter("text"))
        assertEquals("true", downloadUrl().getQueryParameter("download_all"))
        assertEquals("ziti1.ttf", downloadUrl().getQueryParameter("font_option"))

        // 1001 characters are cut to the first 1000, and a toast explains the limit.
        type("字".repeat(1001))
        click(R.id.yourButton5)
        assertEquals(1000, downloadUrl().getQueryParameter("text")!!.length)
        assertTrue(ShadowToast.showedToast("单次只支持生成前一千字，超出部分请分多次生成"))
    }

    @Test
    fun usageGateSendsUnpaidUsersToPay() {
        launch()
        // Unpaid, a count of 10 sends preview to the pay screen, and a count of 5 already does so
        // for download; a paid user passes at 10 for both.
        clicks(10)
        click(R.id.yourButton6)
        assertEquals(R.id.payFragment, destination())
        goHome()
        clicks(5)
        click(R.id.yourButton5)
        assertEquals(R.id.payFragment, destination())

        controller.pause().stop().destroy()
        launchPaid()
        clicks(10)
        click(R.id.yourButton5)
        assertEquals(R.id.navigation_home, destination())
        click(R.id.yourButton6)
        assertEquals(R.id.touxiangFragment, destination())
    }

    @Test
    fun parametersGoIntoTheUrl() {
        // Stored before launch so the home fragment reads them while building the URL: font size
        // 300 passes through, while line spacing 100 comes out as 310.
        context.getSharedPreferences("YourPreference", Context.MODE_PRIVATE).edit()
                .putInt("canshu3", 300).putInt("canshu4", 100).commit()
        launch()
        click(R.id.yourButton6)
        assertEquals("300", previewUrl().getQueryParameter("font_size"))
        assertEquals("310", previewUrl().getQueryParameter("line_spacing"))
    }
}

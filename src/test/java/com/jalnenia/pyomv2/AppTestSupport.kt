package com.jalnenia.pyomv2

import android.app.Activity
import android.view.View
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * What every test shares: a mock backend on the pyom.server address (pom.xml's surefire argLine), answering each
 * path with the JSON a test gives it and keeping every request, and a way to wait for the app's Retrofit callbacks.
 */
abstract class AppTestSupport {
    protected lateinit var server: MockWebServer
    protected val replies = mutableMapOf<String, String>()
    protected val requests = CopyOnWriteArrayList<RecordedRequest>()
    /** Paths whose replies come 200 ms late, so that they reach the screen after the others. */
    protected val late = mutableSetOf<String>()

    @Before
    fun startServer() {
        server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.requestUrl!!.encodedPath.substringAfterLast("/")
                val body = replies[path] ?: return MockResponse().setResponseCode(404)
                return MockResponse().setBody(body).setHeader("Content-Type", "application/json")
                    .setHeadersDelay(if (path in late) 200L else 0L, TimeUnit.MILLISECONDS)
            }
        }
        server.start(java.net.URI(System.getProperty("pyom.server")).port)
    }

    @After
    fun stopServer() = server.shutdown()

    /** Runs the main looper until the app has sent [count] requests and their replies have reached the screen. */
    protected fun awaitRequests(count: Int = 1) {
        val end = System.currentTimeMillis() + 10_000
        while (requests.size < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /** Signs a farmer in, as LoginActivity does after login.php. */
    protected fun signIn() = SharedPrefManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
        .saveUser(idu = 1, fullname = "สมชาย", farmname = "ไร่ส้ม", photoString = null, phone = "081", username = "som", password = "pw")

    protected fun sent(path: String): String =
        requests.last { it.requestUrl!!.encodedPath.endsWith(path) }.body.readUtf8()

    protected fun <T : View> Activity.view(id: Int): T = findViewById(id)
}

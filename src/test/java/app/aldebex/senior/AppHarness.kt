package app.aldebex.senior

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import app.aldebex.model.AuthTokens
import app.aldebex.model.OtpVerifyRequest
import app.aldebex.model.UpdateMeRequest
import app.aldebex.network.AldebexApi
import app.aldebex.network.AldebexHttp
import app.aldebex.network.ApiResult
import app.aldebex.network.MutableBaseUrlProvider
import app.aldebex.network.TokenStore
import app.aldebex.senior.onboarding.OnboardingViewModel
import app.aldebex.senior.settings.saveDebugUrl
import app.aldebex.senior.sync.FlushOutcome
import app.aldebex.stubs.backend.BackendStandIn
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The host's part of a run: the backend stand-in on a free localhost port, and the app that
 * Robolectric started pointed at it through the app's own debug backend URL setting.
 */
class AppHarness : ExternalResource() {
    val backend = BackendStandIn()
    lateinit var url: String
        private set

    val app: AldebexApp get() = ApplicationProvider.getApplicationContext()
    val container: AppContainer get() = app.container

    override fun before() {
        url = backend.start()
        runBlocking { saveDebugUrl(container, mutableStateOf(url), mutableStateOf(false)) }
    }

    override fun after() = backend.stop()

    /** Runs the main looper until [done] holds, or fails after [timeoutMs]. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Finishes onboarding with its defaults, the way the onboarding screen's last step does. */
    fun finishOnboarding() {
        var done = false
        OnboardingViewModel(container, SavedStateHandle()).finish { done = true }
        idleUntil { done }
    }
}

/** The texts on the screen, in semantics order. */
fun ComposeTestRule.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return out
}

/** How a node's text is laid out (nothing for a node without text). */
private fun SemanticsNode.textLayouts(): List<TextLayoutResult> =
    mutableListOf<TextLayoutResult>().also { config.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(it) }

/** The shown texts that break a line inside a word (between two letters or digits). */
fun ComposeTestRule.brokenWords(): List<String> {
    fun inWord(c: Char) = c.isLetterOrDigit() || c == '٫'
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        for (r in n.textLayouts()) {
            val t = r.layoutInput.text.text
            if ((0 until r.lineCount - 1).any { r.getLineEnd(it).let { e -> e in 1 until t.length && inWord(t[e - 1]) && inWord(t[e]) } }) out += t
        }
        n.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return out
}

/** The activity's window drawn into a bitmap (Compose's captureToImage times out here). */
fun screenBitmap(activity: android.app.Activity): Bitmap {
    val view = activity.window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/** The direction the shown [text] is laid out in. */
fun ComposeTestRule.directionOf(text: String): ResolvedTextDirection =
    onAllNodesWithText(text, useUnmergedTree = true).onFirst().fetchSemanticsNode().textLayouts().single().getParagraphDirection(0)

/** Draws the activity's window into a PNG file. */
fun saveScreenshot(activity: android.app.Activity, file: File): File {
    file.parentFile?.mkdirs()
    file.outputStream().use { screenBitmap(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/**
 * Turns the family circle on and runs sync cycles with the stand-in until one is done, as the app's
 * own retry after a cycle that could not reach the server would; fails with the last outcome.
 */
fun AppHarness.syncNow() {
    runBlocking { container.settings.update { it.copy(circleEnabled = true) } }
    var last: FlushOutcome? = null
    runCatching { idleUntil(20_000) { runBlocking { container.sync.runOnce() }.also { last = it } == FlushOutcome.DONE } }
        .onFailure { throw AssertionError("sync: $last, ${container.sync.status.value}", it) }
}

/**
 * Plays the phone's text-to-speech engine finishing its start with a Persian voice (Robolectric's
 * engine never reports its start by itself), until the app's phone voice is available.
 */
fun AppHarness.startPhoneVoice() {
    ShadowTextToSpeech.addLanguageAvailability(Locale("fa", "IR"))
    var started: TextToSpeech? = null
    idleUntil {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        if (tts != null && tts !== started) {
            started = tts
            shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        container.phoneSpeaker.available.value
    }
}

/** On Wi-Fi with internet, as the server's help needs. */
fun AppHarness.onWifi() {
    val net = app.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    })
}

/** What the phone's text-to-speech has said so far. */
fun spokenByPhone(): List<String> =
    ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()

/** A family member on the stand-in, signed in by SMS code through the network library. */
class FamilySide(harness: AppHarness, phone: String = "09120000001", name: String = "Sara") {
    private val tokens = object : TokenStore {
        override val flow = MutableStateFlow<AuthTokens?>(null)
        override suspend fun get() = flow.value
        override suspend fun set(tokens: AuthTokens?) { flow.value = tokens }
    }
    val api = AldebexApi(
        AldebexHttp.create(debug = false), MutableBaseUrlProvider(harness.url), tokens,
    )

    init {
        val otp = call { auth.requestOtp(phone) }
        call { auth.verifyOtp(OtpVerifyRequest(otp.otpId, harness.backend.backend.smsTo(phone)!!)) }
        call { me.updateMe(UpdateMeRequest(name)) }
    }

    /** Runs one request and returns its value, failing on anything but success. */
    fun <T> call(request: suspend AldebexApi.() -> ApiResult<T>): T =
        when (val r = runBlocking { api.request() }) {
            is ApiResult.Success -> r.value
            else -> throw AssertionError("expected success, got $r")
        }

    /** Claims a fresh code of the senior, who approves it with [grants]; returns the senior's id. */
    fun linkTo(harness: AppHarness, grants: List<app.aldebex.model.Grant>): String = runBlocking {
        val c = harness.container
        check(c.enableCircle())
        val code = (c.remote.createLinkCode() as ApiResult.Success).value.code
        val link = call { me.claimLink(app.aldebex.model.LinkClaimRequest(code, "daughter")) }
        c.remote.decideLink(link.id, app.aldebex.model.LinkDecisionRequest(true, grants))
        c.sync.runOnce()
        link.seniorId
    }
}

/** Waits until [text] shows on the screen, failing with the texts that do show. */
fun ComposeTestRule.see(text: String, timeoutMs: Long = 10_000) {
    runCatching { waitUntil(timeoutMs) { screenTexts().any { text in it } } }
        .onFailure { throw AssertionError("no \"$text\" in ${screenTexts()}", it) }
}

/** Taps the first node showing [text] (the whole text unless [substring]), scrolled into view. */
fun ComposeTestRule.click(text: String, substring: Boolean = true) {
    see(text)
    val node = onAllNodesWithText(text, substring).onFirst()
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

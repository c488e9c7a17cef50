/*
 * Checks MediaSessionTracker piece by piece under Robolectric. It covers publishing and stopping
 * after dispose, state read from another thread, and which session receives controls. It also
 * covers search-and-launch intents and art borrowed from the listener's notifications, plus the
 * helpers for art quality, position, JPEG scaling, the listener setting and matching. The tracker
 * is one shared object, so tearDown disposes it. Setup comes from the Host helpers, and sent
 * records each JSON the sink receives, in order.
 */
package com.talnetec.sao_launcher

import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.concurrent.FutureTask
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@RunWith(RobolectricTestRunner::class)
class MediaSessionTrackerTest {
    private val tracker = MediaSessionTracker
    private val sent = mutableListOf<JSONObject>()

    @After
    fun tearDown() = tracker.dispose()

    /**
     * Attaching publishes the current state. idle runs that publish, so sent holds one state
     * before the test acts.
     */
    private fun attach() {
        tracker.attachSink { sent.add(JSONObject(it)) }
        idle()
    }

    /**
     * Decodes with ImageIO, which reads the encoded JPEG on the JVM.
     */
    private fun decode(base64: String) = ImageIO.read(ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT)))

    /**
     * Reads the red channel near the centre of the last sent art. The source colours have red at
     * either 0 or 255, so a 128 split survives JPEG loss.
     */
    private fun artRed() = Color.red(decode(sent.last().getString("albumArtBase64")).getRGB(24, 24))

    @Test
    fun playbackChangeRepublishesUntilDisposed() {
        grantAccess()
        connectListener()
        val player = addPlayer("com.example.player", track("Song"), playing())
        attach()
        // Pausing must send a second state with 2, the paused value.
        shadowOf(player).executeOnPlaybackStateChanged(playing(PlaybackState.STATE_PAUSED))
        idle()
        assertEquals(listOf(3, 2), sent.map { it.getInt("playbackState") })

        // After dispose, neither the callback nor a full poll may send anything, so the count
        // stays 2.
        tracker.dispose()
        shadowOf(player).executeOnPlaybackStateChanged(playing())
        poll()
        assertEquals(2, sent.size)
    }

    /**
     * Runs currentStateJson off the main thread and pumps the main looper while waiting. That way
     * the call cannot hang if it hands work to the main thread and waits for it.
     */
    private fun stateFromWorker(): JSONObject {
        val task = FutureTask { tracker.currentStateJson(app) }
        Thread(task).start()
        while (!task.isDone) {
            idle()
            Thread.sleep(5)
        }
        return JSONObject(task.get())
    }

    @Test
    fun currentStateJsonAnswersFromAWorkerThread() {
        addPlayer("com.example.player", track("Song"), playing())
        // Without the listener setting only these two keys come back, even though a player exists.
        assertEquals("""{"hasSession":false,"listenerEnabled":false}""", stateFromWorker().toString())

        // Access is granted but no listener is connected, yet the session is still expected to be
        // read.
        grantAccess()
        val state = stateFromWorker()
        assertTrue(state.getBoolean("listenerEnabled") && state.getBoolean("hasSession"))
        assertEquals("Song", state.getString("title"))
    }

    /**
     * Replaces the four transport calls with recorders that note which controls object got each
     * call.
     */
    @Implements(MediaController.TransportControls::class)
    class RecordingControls {
        @field:RealObject
        lateinit var real: MediaController.TransportControls

        @Implementation
        fun pause() = record("pause")

        @Implementation
        fun play() = record("play")

        @Implementation
        fun skipToNext() = record("next")

        @Implementation
        fun skipToPrevious() = record("previous")

        private fun record(name: String) {
            calls.add(real to name)
        }

        companion object {
            /**
             * Lives in a companion, so it spans tests and is never cleared.
             */
            val calls = mutableListOf<Pair<MediaController.TransportControls, String>>()
        }
    }

    @Test
    @Config(shadows = [RecordingControls::class])
    fun controlsReachThePlayingSessionOverAnEarlierPausedOne() {
        grantAccess()
        connectListener()
        // The paused player is added first; the tracker must still pick the later, playing one.
        addPlayer("com.example.paused", track("A"), playing(PlaybackState.STATE_PAUSED))
        val active = addPlayer("com.example.playing", track("B"), playing())
        attach()
        tracker.pausePlayback()
        tracker.resumePlayback()
        tracker.skipToNextTrack()
        tracker.skipToPreviousTrack()
        assertEquals(listOf("pause", "play", "next", "previous"), RecordingControls.calls.map { it.second })
        // Compared by identity, so every call must land on the playing player's own controls.
        assertTrue(RecordingControls.calls.all { it.first === active.transportControls })
    }

    @Test
    fun searchAndLaunchOpensTheTrackInItsPlayer() {
        val packages = shadowOf(app.packageManager)
        // Registers pkg.Main in the shadow package manager with the given intent filters.
        fun activity(pkg: String, vararg filters: IntentFilter) = ComponentName(pkg, "$pkg.Main").also { component ->
            packages.addActivityIfNotPresent(component)
            filters.forEach { packages.addIntentFilterForActivity(component, it) }
        }
        val launcher = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        val search = IntentFilter(Intent.ACTION_SEARCH).apply { addCategory(Intent.CATEGORY_DEFAULT) }
        val player = activity("com.example.player", launcher, search)
        val plain = activity("com.example.plain", launcher)
        val started = shadowOf(app)

        // The blank artist is dropped and " Album " is trimmed, giving the query "Song Album".
        assertTrue(tracker.searchAndLaunch(app, "com.example.player", "Song", "", " Album "))
        val query = started.nextStartedActivity
        assertEquals(Intent.ACTION_SEARCH, query.action)
        assertEquals("com.example.player", query.`package`)
        assertEquals("Song Album", query.getStringExtra(SearchManager.QUERY))

        // plain has no ACTION_SEARCH filter, so its launcher activity is started instead.
        assertTrue(tracker.searchAndLaunch(app, "com.example.plain", "Song", "", ""))
        assertEquals(plain, started.nextStartedActivity.component)
        // With every part blank there is no query, so even the searchable player is opened through
        // its main activity.
        assertTrue(tracker.searchAndLaunch(app, "com.example.player", " ", "", ""))
        val launched = started.nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, launched.action)
        assertEquals(player, launched.component)
        assertFalse(tracker.searchAndLaunch(app, "com.example.unknown", "Song", "", ""))
        assertNull(started.nextStartedActivity)
    }

    @Test
    fun openNotificationSettingsStartsTheListenerSettingsAsANewTask() {
        tracker.openNotificationSettings(app)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, intent.action)
        // The call starts from the application context rather than an activity, so Android
        // requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun listenerLendsNotificationArtUntilItDisconnects() {
        grantAccess()
        val service = connectListener()
        // This title does not match Song, so its green art is not borrowed. The session's own 8x8
        // art is below the 16-pixel minimum, so no art key is sent.
        shadowOf(service).addActiveNotification("com.example.player", 1, notification("Other Tune", "Someone", solid(64, 64, Color.GREEN)))
        addPlayer("com.example.player", track("Song", "Artist", art = solid(8, 8, Color.RED)), playing())
        attach()
        assertFalse(sent.last().has("albumArtBase64"))

        shadowOf(service).addActiveNotification("com.example.player", 2, notification("Song", "Artist", solid(64, 64, Color.YELLOW), 1_000L))
        // Both notifications match. The later one, at 2000, is blue, so the red channel reads low.
        val key = shadowOf(service).addActiveNotification("com.example.player", 3, notification("Song", "Artist", solid(64, 64, Color.BLUE), 2_000L))
        poll()
        assertTrue(artRed() < 128)

        val removed = service.activeNotifications.first { it.key == key }
        service.cancelNotification(key)
        // Removing the blue notification leaves the yellow one, whose red channel is high.
        service.onNotificationRemoved(removed)
        idle()
        assertTrue(artRed() > 128)

        // Disconnecting clears the static instance and republishes with no session.
        service.onListenerDisconnected()
        idle()
        assertNull(MusicNotificationListenerService.instance())
        assertFalse(sent.last().getBoolean("hasSession"))
    }

    @Test
    fun usableArtRejectsSmallDarkAndTransparentImages() {
        // A 15-pixel side fails even though the other side is 64.
        assertNull(tracker.usableArt(solid(15, 64, Color.RED)))
        // Grey 12 passes and 11 fails, so the darkness cut lies between them.
        assertNotNull(tracker.usableArt(solid(16, 16, Color.rgb(12, 12, 12))))
        assertNull(tracker.usableArt(solid(16, 16, Color.rgb(11, 11, 11))))
        assertNull(tracker.usableArt(solid(16, 16, Color.argb(15, 255, 255, 255))))
        // 32x32 is sampled at every pixel: 911 of 1024 dark is 88%, 912 is 89%.
        fun darkPixels(count: Int) = solid(32, 32, Color.RED).apply {
            // x is i/32 and y is i%32, so the dark pixels fill whole columns first: 911 is 28
            // columns plus 15 pixels.
            for (i in 0 until count) setPixel(i / 32, i % 32, Color.BLACK)
        }
        assertNotNull(tracker.usableArt(darkPixels(911)))
        assertNull(tracker.usableArt(darkPixels(912)))
    }

    @Test
    fun currentPositionExtrapolatesOnlyWhilePlaying() {
        fun state(state: Int, speed: Float, update: Long) =
            PlaybackState.Builder().setState(state, 10_000L, speed, update).build()
        val now = SystemClock.elapsedRealtime()
        val playing = state(PlaybackState.STATE_PLAYING, 2f, now)
        val paused = state(PlaybackState.STATE_PAUSED, 1f, now)
        val future = state(PlaybackState.STATE_PLAYING, 1f, now + 10_000L)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // Four seconds after the update at speed 2: 10 000 + 4000 × 2 = 18 000.
        assertEquals(18_000L, tracker.currentPosition(playing))
        assertEquals(10_000L, tracker.currentPosition(paused))
        // The update time lies 10 s ahead, so no time has elapsed and the position stays at 10
        // 000.
        assertEquals(10_000L, tracker.currentPosition(future))
    }

    @Test
    fun encodeScaledJpegBase64OnlyShrinks() {
        fun encodedSize(width: Int, height: Int): Pair<Int, Int> {
            val image = decode(tracker.encodeScaledJpegBase64(solid(width, height, Color.RED), 640))
            return image.width to image.height
        }
        // 1280x720 is halved to fit 640 wide, keeping 16:9. 300x200 is already within the limit
        // and is left as is.
        assertEquals(640 to 360, encodedSize(1280, 720))
        assertEquals(300 to 200, encodedSize(300, 200))
    }

    @Test
    fun isListenerEnabledNeedsThisComponentInTheSetting() {
        assertFalse(tracker.isListenerEnabled(app))
        grantAccess("not a component")
        assertFalse(tracker.isListenerEnabled(app))
        grantAccess("com.example.other/.Listener")
        assertFalse(tracker.isListenerEnabled(app))
        // The setting is a colon-separated list, and this component only needs to be one of its
        // entries.
        grantAccess("com.example.other/.Listener:" + ComponentName(app, MusicNotificationListenerService::class.java).flattenToString())
        assertTrue(tracker.isListenerEnabled(app))
    }

    @Test
    fun matchesNotificationByTitleOrArtist() {
        val remix = notification("Song (Remix)", "by Artist")
        // Matching ignores case and works by containment either way: "song" is in "Song (Remix)",
        // and "Song" is in the wanted "Song (Remix)".
        assertTrue(tracker.matchesNotification(remix, "song", ""))
        assertTrue(tracker.matchesNotification(notification("Song"), "Song (Remix)", ""))
        assertTrue(tracker.matchesNotification(remix, "", "ARTIST"))
        assertFalse(tracker.matchesNotification(remix, "Other", "Someone"))
        // With both title and artist empty, nothing matches.
        assertFalse(tracker.matchesNotification(remix, "", ""))
    }
}

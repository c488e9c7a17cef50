/*
 * Drives the whole start path under Robolectric and checks what comes out. It grants listener
 * access, connects the listener service, registers a playing session and attaches a sink. It then
 * changes the track and checks the JSON states that reach the sink, and that the provider
 * authority resolves to this app's provider.
 */
package com.talnetec.sao_launcher

import android.graphics.Color
import events.StateChannel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start: the host binds the listener, a player plays, the UI attaches its sink.
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * MediaSessionTracker is one shared object, so it is disposed after the test to keep this sink
     * and session out of later tests.
     */
    @After
    fun tearDown() = MediaSessionTracker.dispose()

    @Test
    fun publishesTheSessionStateAndReachesTheProvider() {
        grantAccess()
        connectListener()
        // This player starts in state 3, allows only skip-to-next and has a 200 000 ms track,
        // which the assertions below check.
        val player = addPlayer(
            "com.example.player",
            track("First Song", "An Artist", "An Album", solid(64, 64, Color.RED)),
            playing()
        )
        val sent = mutableListOf<JSONObject>()
        MediaSessionTracker.attachSink(StateChannel.StateSink { json ->
            println("state: $json")
            sent.add(JSONObject(json))
        })
        // Moves the main looper past one timed poll, so the first state, carrying First Song, is
        // sent before the track changes.
        poll()
        // Fires the controller's metadata callback as a player would. The idle below then runs the
        // resulting work, so a second state arrives.
        shadowOf(player).executeOnMetadataChanged(track("Second Song", "An Artist", "An Album", solid(64, 64, Color.BLUE)))
        idle()

        // The list must hold exactly two states, one per track, so neither the poll nor the
        // callback may send a repeat.
        assertEquals(listOf("First Song", "Second Song"), sent.map { it.getString("title") })
        val first = sent[0]
        assertEquals("com.example.player", first.getString("packageName"))
        assertEquals("An Artist", first.getString("artist"))
        assertEquals("An Album", first.getString("album"))
        assertEquals(200_000L, first.getLong("durationMs"))
        assertEquals(3, first.getInt("playbackState"))
        // playing() sets only ACTION_SKIP_TO_NEXT, so previous must come out false.
        assertTrue(first.getBoolean("canSkipNext") && !first.getBoolean("canSkipPrevious"))
        // Both 64x64 solid images are large and bright enough to be sent as encoded art.
        assertTrue(sent.all { it.getBoolean("hasSession") && it.getString("albumArtBase64").isNotEmpty() })

        val client = app.contentResolver.acquireContentProviderClient("com.talnetec.sao_launcher.ZetaContentProvider")
        assertTrue(client!!.localContentProvider is ZetaContentProvider)
    }
}

/*
 * Helpers that play the host system and other apps in these Robolectric tests. They write the
 * listener setting, bind the listener service and register sessions with the shadow
 * MediaSessionManager. They also build metadata, playback states, bitmaps and notifications, and
 * step the main looper. All of them share Robolectric's one application and main looper. Tests
 * call grantAccess and connectListener before addPlayer, then idle or poll so that posted tracker
 * work runs.
 */
package com.talnetec.sao_launcher

import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// What the host and other apps do in the tests: grant access, bind the listener, run players.
val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Overwrites the whole secure setting. It defaults to this app's service as package/class; other
 * strings let tests check rejection and colon-separated lists.
 */
fun grantAccess(flat: String = ComponentName(app, MusicNotificationListenerService::class.java).flattenToString()) {
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", flat)
}

/**
 * Robolectric's bind does not connect a listener, so onListenerConnected is called by hand. That
 * sets the service's static instance and gives the tracker its context.
 */
fun connectListener(): MusicNotificationListenerService =
    Robolectric.buildService(MusicNotificationListenerService::class.java).create().bind().get()
        .also { it.onListenerConnected() }

/**
 * Every track lasts 200 000 ms. Passing no art stores a null bitmap under the album art key.
 */
fun track(title: String, artist: String = "", album: String = "", art: Bitmap? = null): MediaMetadata =
    MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
        .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
        .putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000L)
        .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
        .build()

/**
 * Position is 1000 ms at speed 1. Only skip-to-next is allowed, whatever state is passed.
 */
fun playing(state: Int = PlaybackState.STATE_PLAYING): PlaybackState =
    PlaybackState.Builder()
        .setState(state, 1_000L, 1f)
        .setActions(PlaybackState.ACTION_SKIP_TO_NEXT)
        .build()

/**
 * The shadow package name stands in for the session's owner. Controllers are added in call order,
 * which the control-routing test depends on.
 */
fun addPlayer(pkg: String, metadata: MediaMetadata?, state: PlaybackState): MediaController {
    val controller = MediaSession(app, pkg).controller
    shadowOf(controller).setPackageName(pkg)
    shadowOf(controller).setMetadata(metadata)
    shadowOf(controller).setPlaybackState(state)
    shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
    return controller
}

/**
 * ARGB_8888 keeps alpha, so a colour's transparency survives into the art checks.
 */
fun solid(width: Int, height: Int, color: Int): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

/**
 * Runs only the tasks already due, without moving the clock, so callbacks run but timed polls do
 * not.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

// Runs the main looper past one 1.5 s poll of the tracker.
fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))

/**
 * postTime goes into the notification's when field, which lets a test give two matching
 * notifications different times.
 */
fun notification(title: String, text: String = "", art: Bitmap? = null, postTime: Long = 0L): Notification =
    Notification.Builder(app, "media").setContentTitle(title).setContentText(text).setLargeIcon(art).setWhen(postTime).build()

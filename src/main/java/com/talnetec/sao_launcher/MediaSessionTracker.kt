/*
 * Keeps a live set of the device's active media sessions, reads through the notification listener,
 * and turns the preferred one into a JSON state string that is pushed to a StateChannel sink.
 * attachSink starts a 1.5-second poll and posts an initial sync. Each poll, controller callback or
 * explicit refresh runs updateControllers to sync the token map, then publishState, which builds
 * JSON via buildStateJson and sends it only when something other than the position fields changed.
 * Album art is resolved from metadata bitmaps, content URIs, then matching notifications, filtered
 * by usableArt, and cached as base64 JPEG per track key. The same controller choice drives the
 * transport commands, and currentStateJson lets another thread fetch a snapshot by waiting on the
 * main handler.
 */
package com.talnetec.sao_launcher

import android.app.Notification
import android.app.SearchManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.json.JSONObject
import events.StateChannel

object MediaSessionTracker {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by session token, so repeated syncs keep exactly one controller, and one callback
     * registration, per live session.
     */
    private val controllers = mutableMapOf<MediaSession.Token, MediaController>()

    private var appContext: Context? = null
    private var stateSink: StateChannel.StateSink? = null
    private var pollTask: Runnable? = null
    private var lastSessionKey: String? = null
    /**
     * Cache pair: cachedAlbumArt is only reused while lastSessionKey still equals the current
     * track key built in buildStateJson.
     */
    private var cachedAlbumArt: String? = null
    /**
     * Last published JSON with positionMs and positionClockMs removed; setting it to null forces
     * the next publishState to send.
     */
    private var lastStateJson: String? = null

    /**
     * One shared instance is registered on every controller with mainHandler, so these callbacks
     * run on the main thread and can call publishState directly.
     */
    private class SessionCallback : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            publishState()
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            publishState()
        }

        override fun onSessionDestroyed() {
            // The resync is posted rather than run inline, so the controller map is changed and
            // callbacks are unregistered on a later main-thread turn, not inside this callback
            // dispatch.
            mainHandler.post {
                refresh()
            }
        }

        fun refresh() {
            updateControllers()
        }
    }

    private val sessionCallback =
        SessionCallback()

    /**
     * Polling starts at once, but the first sync and publish are posted, so they run on the main
     * thread after this call returns.
     */
    fun attachSink(sink: StateChannel.StateSink) {
        stateSink = sink
        startPolling()
        mainHandler.post {
            onSinkAttached()
        }
    }

    fun onSinkAttached() {
        updateControllers()
        publishState()
    }

    /**
     * stateSink is cleared first, so any notifySink already queued on the handler sends nothing.
     */
    fun dispose() {
        stateSink = null
        stopPolling()
        clearControllers()
        lastStateJson = null
        clearCache()
    }

    /**
     * Clearing controllers also nulls lastStateJson, so this always publishes, and with an empty
     * map it publishes hasSession false until the next updateControllers repopulates it.
     */
    fun resetSessions() {
        clearControllers()
        publishState()
    }

    /**
     * When no sink is attached, the context is only stored and picked up by the next sync.
     */
    fun attachContext(context: Context) {
        appContext = context.applicationContext
        if (stateSink != null) {
            mainHandler.post {
                onContextChanged()
            }
        }
    }

    fun onContextChanged() {
        updateControllers()
        publishState()
    }

    fun refreshAsync() {
        mainHandler.post {
            resetSessions()
        }
    }

    fun removePackageAsync(pkg: String) {
        mainHandler.post {
            clearIfMatches(pkg)
        }
    }

    /**
     * The query joins the non-empty trimmed parts with single spaces, e.g. " Song ", "", "LP"
     * becomes "Song LP". An empty query, or no activity in that package handling ACTION_SEARCH,
     * falls back to launchApp.
     */
    fun searchAndLaunch(
        ctx: Context,
        packageName: String,
        title: String,
        artist: String,
        album: String
    ): Boolean {
        val query = listOf(
            title.trim(),
            artist.trim(),
            album.trim()
        ).filter(String::isNotEmpty).joinToString(" ")

        if (query.isNotEmpty()) {
            val search =
                Intent(Intent.ACTION_SEARCH).apply {
                    setPackage(packageName)
                    putExtra(SearchManager.QUERY, query)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            if (search.resolveActivity(ctx.packageManager) != null) {
                ctx.startActivity(search)
                return true
            }
        }

        return launchApp(ctx, packageName)
    }

    fun openNotificationSettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
        )
    }

    /**
     * Prefers a playing session, then a buffering one, then any. Ties follow the map's insertion
     * order, so the earliest-registered matching session wins.
     */
    fun pickActiveController(): MediaController? {
        val values = controllers.values.toList()
        if (values.isEmpty()) {
            return null
        }

        return values.firstOrNull {
            it.playbackState?.state == PlaybackState.STATE_PLAYING
        } ?: values.firstOrNull {
            it.playbackState?.state == PlaybackState.STATE_BUFFERING
        } ?: values.firstOrNull()
    }

    /**
     * Rejects art that is null, under 16 pixels on either side, or judged mostly blank by
     * isMostlyBlank.
     */
    fun usableArt(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) {
            return null
        }
        if (bitmap.width < 16 || bitmap.height < 16) {
            return null
        }
        if (isMostlyBlank(bitmap)) {
            return null
        }
        return bitmap
    }

    fun startPolling() {
        // Stopping first ensures repeated calls leave at most one pending PollTask; the first run
        // comes 1500 ms later.
        stopPolling()
        val task =
            PollTask()
        pollTask =
            task
        mainHandler.postDelayed(task, 1500L)
    }

    fun stopPolling() {
        pollTask?.let(mainHandler::removeCallbacks)
        pollTask = null
    }

    /**
     * No context makes this a no-op. A disabled listener clears everything. A missing manager
     * leaves the map untouched. A SecurityException counts as no sessions, so every controller is
     * dropped.
     */
    fun updateControllers() {
        val context = appContext ?: return

        if (!isListenerEnabled(context)) {
            clearControllers()
            return
        }

        val manager =
            context.getSystemService(Context.MEDIA_SESSION_SERVICE) as? MediaSessionManager
                ?: return
        val component =
            ComponentName(context, MusicNotificationListenerService::class.java)
        val active =
            try {
                manager.getActiveSessions(component)
            } catch (_: SecurityException) {
                emptyList()
            }

        // Drop sessions that are no longer active, then register the new ones.
        val activeTokens =
            active.map { it.sessionToken }.toSet()
        // Tokens to drop are copied into a list by filter before removal, so the map is not
        // modified while it is being iterated.
        controllers.keys.filter {
            it !in activeTokens
        }.forEach { token ->
            controllers[token]?.unregisterCallback(sessionCallback)
            controllers.remove(token)
        }

        active.forEach { controller ->
            val token =
                controller.sessionToken
            // Sessions already tracked keep their original controller, which avoids registering
            // the callback twice.
            if (!controllers.containsKey(token)) {
                controller.registerCallback(
                    sessionCallback,
                    mainHandler
                )
                controllers[token] =
                    controller
            }
        }
    }

    /**
     * Unregister failures are swallowed so every controller is still cleared; resetting the art
     * cache and lastStateJson makes the next publish go out unconditionally.
     */
    fun clearControllers() {
        controllers.values.forEach {
            try {
                it.unregisterCallback(sessionCallback)
            } catch (_: Exception) {
            }
        }
        controllers.clear()
        clearCache()
        lastStateJson = null
    }

    fun setContext(ctx: Context) {
        appContext = ctx.applicationContext
    }

    /**
     * Each transport command targets pickActiveController and does nothing when no session is
     * tracked.
     */
    fun pausePlayback() {
        pickActiveController()?.transportControls?.pause()
    }

    fun resumePlayback() {
        pickActiveController()?.transportControls?.play()
    }

    fun skipToNextTrack() {
        pickActiveController()?.transportControls?.skipToNext()
    }

    fun skipToPreviousTrack() {
        pickActiveController()?.transportControls?.skipToPrevious()
    }

    /**
     * Blank input and any failure to open or decode return null; decodeStream itself yields null
     * for data it cannot decode.
     */
    private fun loadArtFromUri(context: Context, raw: String?): Bitmap? {
        if (raw.isNullOrBlank()) {
            return null
        }

        return try {
            val uri = Uri.parse(raw)
            context.contentResolver.openInputStream(uri)?.use(
                BitmapFactory::decodeStream
            )
        } catch (_: Exception) {
            null
        }
    }

    fun encodeScaledJpegBase64(bitmap: Bitmap, maxSide: Int): String {
        val width = bitmap.width
        val height = bitmap.height
        // Scale never exceeds 1, so art is only shrunk: 1280x720 with maxSide 640 gives 0.5 and
        // 640x360. coerceAtLeast keeps a thin side from reaching 0, e.g. 4000x10 becomes 640x1.
        val scale =
            minOf(
                maxSide.toFloat() / width,
                maxSide.toFloat() / height,
                1f
            )
        val target =
            Bitmap.createScaledBitmap(
                bitmap,
                (width * scale).toInt().coerceAtLeast(1),
                (height * scale).toInt().coerceAtLeast(1),
                true
            )

        val stream =
            ByteArrayOutputStream()
        target.compress(Bitmap.CompressFormat.JPEG, 90, stream)
        // createScaledBitmap can hand back the source when the size is unchanged, so only a new
        // copy is recycled and the caller's bitmap stays usable.
        if (target != bitmap) {
            target.recycle()
        }

        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * A null controller also clears the art cache, so a later session starts with a fresh art
     * lookup.
     */
    fun buildStateJson(controller: MediaController?): String {
        val json =
            JSONObject()
        if (controller == null) {
            clearCache()
            json.put("hasSession", false)
            return json.toString()
        }

        val playbackState =
            controller.playbackState
        val metadata =
            controller.metadata
        json.put("hasSession", true)
        json.put("packageName", controller.packageName)
        val title =
            metadata?.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty()
        val artist =
            metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST).orEmpty()
        val album =
            metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM).orEmpty()
        val mediaId =
            metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID).orEmpty()
        json.put("title", title)
        json.put("artist", artist)
        json.put("album", album)
        json.put(
            "durationMs",
            metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: -1L
        )
        json.put("positionMs", currentPosition(playbackState))
        json.put("positionClockMs", System.currentTimeMillis())
        json.put("playbackState", playbackState?.state ?: PlaybackState.STATE_NONE)
        // Actions are a bitmask; with no playback state it is 0, and both skip flags are false.
        val actions =
            playbackState?.actions ?: 0L
        json.put(
            "canSkipNext",
            actions and PlaybackState.ACTION_SKIP_TO_NEXT != 0L
        )
        json.put(
            "canSkipPrevious",
            actions and PlaybackState.ACTION_SKIP_TO_PREVIOUS != 0L
        )

        // Album art is encoded once per track and reused while the key stays the same.
        val sessionKey =
            "${controller.packageName}|$mediaId|$title|$album"
        if (sessionKey == lastSessionKey && cachedAlbumArt != null) {
            json.put("albumArtBase64", cachedAlbumArt)
            return json.toString()
        }

        if (sessionKey != lastSessionKey) {
            lastSessionKey = sessionKey
            cachedAlbumArt = null
        }

        val context =
            appContext
        // Lookup order: the embedded album-art bitmap, then the display icon, then their URIs,
        // then matching notifications. Any exception abandons only the art; the other fields are
        // still returned.
        try {
            var art: Bitmap? =
                metadata?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                    ?: metadata?.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
            art = usableArt(art)
            if (art == null && context != null && metadata != null) {
                art = usableArt(
                    loadArtFromUri(
                        context,
                        metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI)
                    )
                )
                if (art == null) {
                    art = usableArt(
                        loadArtFromUri(
                            context,
                            metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI)
                        )
                    )
                }
            }
            if (art == null && context != null) {
                art =
                    findNotificationArt(
                        context,
                        controller.packageName,
                        title,
                        artist
                    )
            }
            // Checked again because notification art has not yet passed usableArt.
            art = usableArt(art)
            if (art != null) {
                cachedAlbumArt =
                    encodeScaledJpegBase64(
                        art,
                        640
                    )
                json.put(
                    "albumArtBase64",
                    cachedAlbumArt
                )
            }
        } catch (_: Exception) {
        }

        return json.toString()
    }

    fun clearCache() {
        lastSessionKey = null
        cachedAlbumArt = null
    }

    /**
     * Nulling lastStateJson forces a publish. lastSessionKey is kept, so with cachedAlbumArt null
     * the same track's art is looked up afresh.
     */
    fun clearIfMatches(packageName: String) {
        val controller = pickActiveController()
        if (controller?.packageName == packageName) {
            cachedAlbumArt = null
            lastStateJson = null
            publishState()
        }
    }

    /**
     * Extrapolates from the last reported position using elapsedRealtime: position 10000 updated
     * 2000 ms ago at speed 1.0 gives 12000. Paused, or an unknown update time, returns 10000
     * unchanged. Negative speed is clamped to 0, so rewinding reports the stored position.
     */
    fun currentPosition(state: PlaybackState?): Long {
        if (state == null) {
            return 0L
        }
        val position =
            state.position
        val update =
            state.lastPositionUpdateTime
        if (update <= 0L) {
            return position
        }
        val delta =
            SystemClock.elapsedRealtime() - update
        if (delta < 0L) {
            return position
        }
        if (state.state != PlaybackState.STATE_PLAYING &&
            state.state != PlaybackState.STATE_FAST_FORWARDING &&
            state.state != PlaybackState.STATE_REWINDING
        ) {
            return position
        }
        return position + (delta * state.playbackSpeed.coerceAtLeast(0f)).toLong()
    }

    /**
     * A backing bitmap is returned as-is; otherwise the drawable is drawn at its intrinsic size,
     * using 512 for any axis without one.
     */
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return drawable.bitmap
        }

        val width =
            if (drawable.intrinsicWidth > 0) {
                drawable.intrinsicWidth
            } else {
                512
            }
        val height =
            if (drawable.intrinsicHeight > 0) {
                drawable.intrinsicHeight
            } else {
                512
            }
        val bitmap =
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas =
            Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    fun publishState() {
        val json =
            buildStateJson(pickActiveController())
        val normalized =
            stripPosition(json)
        // positionClockMs changes on every build, so comparing without the position fields keeps
        // each 1.5-second poll from resending identical state; the full JSON, with position, is
        // what gets sent.
        if (normalized == lastStateJson) {
            return
        }

        lastStateJson = normalized
        mainHandler.post {
            notifySink(json)
        }
    }

    /**
     * Input that fails to parse is returned unchanged, so the comparison still works on the raw
     * text.
     */
    fun stripPosition(raw: String): String {
        return try {
            JSONObject(raw).apply {
                remove("positionMs")
                remove("positionClockMs")
            }.toString()
        } catch (_: Exception) {
            raw
        }
    }

    fun notifySink(json: String) {
        stateSink?.send(json)
    }

    /**
     * Returns false when both title and artist normalize to empty. Otherwise the first non-blank
     * text extra, usually EXTRA_TITLE, is compared with the track title by equality or containment
     * in either direction. Next the title is searched for in all collected text, and then the
     * artist is. Example: title "Song (Remix)" against notification title "Song" matches by
     * containment.
     */
    fun matchesNotification(
        notification: Notification,
        title: String,
        artist: String
    ): Boolean {
        val normalizedTitle =
            normalize(title)
        val normalizedArtist =
            normalize(artist)
        if (normalizedTitle.isEmpty() && normalizedArtist.isEmpty()) {
            return false
        }
        val extras =
            notification.extras ?: return false
        val values = mutableListOf<CharSequence>()
        fun addTrimmed(value: CharSequence?) {
            val trimmed = value?.toString()?.trim().orEmpty()
            if (trimmed.isNotEmpty()) {
                values.add(trimmed)
            }
        }
        addTrimmed(extras.getCharSequence(Notification.EXTRA_TITLE))
        addTrimmed(extras.getCharSequence(Notification.EXTRA_TEXT))
        addTrimmed(extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
        addTrimmed(extras.getCharSequence(Notification.EXTRA_BIG_TEXT))
        addTrimmed(extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT))

        val normalizedValues =
            normalize(values.joinToString(" "))
        val normalizedNotificationTitle =
            normalize(values.getOrNull(0)?.toString().orEmpty())
        if (normalizedTitle.isNotEmpty()) {
            if (
                normalizedNotificationTitle.isNotEmpty() &&
                (
                    normalizedNotificationTitle == normalizedTitle ||
                        normalizedNotificationTitle.contains(normalizedTitle) ||
                        normalizedTitle.contains(normalizedNotificationTitle)
                    )
            ) {
                return true
            }

            if (normalizedValues.contains(normalizedTitle)) {
                return true
            }
        }

        return normalizedArtist.isNotEmpty() && normalizedValues.contains(normalizedArtist)
    }

    /**
     * Needs a live listener instance. Only that package's notifications are checked, newest first,
     * and the first one that matches and yields art wins.
     */
    fun findNotificationArt(
        context: Context,
        packageName: String,
        title: String,
        artist: String
    ): Bitmap? {
        val service =
            MusicNotificationListenerService.instance() ?: return null
        val activeNotifications =
            try {
                service.activeNotifications
            } catch (_: Exception) {
                null
            } ?: return null
        val candidates =
            activeNotifications.filter { it.packageName == packageName }.sortedWith(PostTimeComparator())

        if (candidates.isEmpty()) {
            return null
        }

        for (candidate in candidates) {
            val notification = candidate.notification
            if (!matchesNotification(notification, title, artist)) {
                continue
            }

            val art =
                extractNotificationArt(context, notification)
            if (art != null) {
                return art
            }
        }

        return null
    }

    /**
     * Tries the Icon large icon on API 23 and above, then the legacy largeIcon bitmap, then
     * EXTRA_PICTURE, using the typed getParcelable from API 33.
     */
    fun extractNotificationArt(
        context: Context,
        notification: Notification
    ): Bitmap? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val icon = notification.getLargeIcon()
            if (icon != null) {
                val art = loadIconBitmap(context, icon)
                if (art != null) {
                    return art
                }
            }
        }

        @Suppress("DEPRECATION")
        val legacy: Bitmap? = notification.largeIcon
        if (legacy != null) {
            return legacy
        }

        val extras =
            notification.extras ?: return null
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java)
            } else {
                @Suppress("DEPRECATION")
                extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE)
            }
        } catch (_: Exception) {
            null
        }
    }

    fun loadIconBitmap(context: Context, icon: Icon): Bitmap? {
        return try {
            val drawable =
                icon.loadDrawable(context) ?: return null
            drawableToBitmap(drawable)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A disabled listener is answered at once without touching the main thread. Otherwise the
     * caller blocks up to 2 seconds while the main handler builds the state; on timeout it gets
     * hasSession false with listenerEnabled true.
     */
    fun currentStateJson(context: Context): String {
        setContext(context)
        if (!isListenerEnabled(context)) {
            val json =
                JSONObject()
            json.put("hasSession", false)
            json.put("listenerEnabled", false)
            return json.toString()
        }

        val result =
            arrayOfNulls<String>(1)
        val latch =
            CountDownLatch(1)
        mainHandler.post {
            fetchEnabledState(
                context,
                result,
                latch
            )
        }

        if (!latch.await(2L, TimeUnit.SECONDS)) {
            val json =
                JSONObject()
            json.put("hasSession", false)
            json.put("listenerEnabled", true)
            return json.toString()
        }

        // result[0] is written before countDown, so it is set whenever await returns true.
        return result[0]!!
    }

    /**
     * Runs on the main thread and builds state directly rather than through publishState, so
     * lastStateJson and the sink are untouched.
     */
    fun fetchEnabledState(
        context: Context,
        result: Array<String?>,
        latch: CountDownLatch
    ) {
        appContext = context.applicationContext
        updateControllers()
        val json =
            JSONObject(
                buildStateJson(
                    pickActiveController()
                )
            )
        json.put("listenerEnabled", true)
        result[0] = json.toString()
        latch.countDown()
    }

    /**
     * The secure setting holds flattened component names separated by colons; entries that fail to
     * unflatten are dropped before the membership check.
     */
    fun isListenerEnabled(context: Context): Boolean {
        val component =
            ComponentName(context, MusicNotificationListenerService::class.java)
        val flat =
            Settings.Secure.getString(
                context.contentResolver,
                "enabled_notification_listeners"
            ) ?: return false
        val components =
            flat.split(":")
                .mapNotNull(
                    ComponentName::unflattenFromString
                )

        if (components.isEmpty()) {
            return false
        }

        return components.contains(component)
    }

    /**
     * Returns false when the package has no launcher intent.
     */
    fun launchApp(ctx: Context, packageName: String): Boolean {
        val intent =
            ctx.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
        return true
    }

    /**
     * Each run posts the refresh as its own message, then reschedules itself every 1500 ms and
     * stores itself in pollTask, so stopPolling can remove the pending run.
     */
    class PollTask : Runnable {
        fun refreshAndPublish() {
            updateControllers()
            publishState()
        }

        override fun run() {
            mainHandler.post {
                refreshAndPublish()
            }
            pollTask = this
            mainHandler.postDelayed(
                this,
                1500L
            )
        }
    }

    // Newest notifications first.
    class PostTimeComparator :
        Comparator<StatusBarNotification> {
        override fun compare(
            a: StatusBarNotification,
            b: StatusBarNotification
        ): Int {
            return b.postTime.compareTo(a.postTime)
        }
    }

    /**
     * Lowercases with the root locale, collapses whitespace runs to one space and trims: "
     * Hello\n World " becomes "hello world".
     */
    fun normalize(value: String): String {
        return value
            .lowercase(Locale.ROOT)
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    // Samples a grid of pixels and treats the image as blank when almost all are transparent or near black.
    fun isMostlyBlank(bitmap: Bitmap): Boolean {
        // Steps aim for about 32 samples per axis: 640x480 gives steps 20 and 15 and 1024 samples.
        // Anything under 64 pixels wide uses step 1.
        val stepX =
            max(
                1,
                bitmap.width / 32
            )
        val stepY =
            max(
                1,
                bitmap.height / 32
            )
        var samples = 0
        var dark = 0

        var x = 0
        while (x < bitmap.width) {
            var y = 0
            while (y < bitmap.height) {
                val pixel =
                    bitmap.getPixel(x, y)
                val red =
                    android.graphics.Color.red(pixel)
                val green =
                    android.graphics.Color.green(pixel)
                val blue =
                    android.graphics.Color.blue(pixel)
                val alpha =
                    android.graphics.Color.alpha(pixel)
                samples++
                if (alpha < 16 || red + green + blue < 36) {
                    dark++
                }
                y += stepY
            }
            x += stepX
        }

        // Integer percent must exceed 88: with 1024 samples, 912 dark pixels give 89 and count as
        // blank, while 911 give 88 and do not.
        return samples > 0 && dark * 100 / samples > 88
    }
}

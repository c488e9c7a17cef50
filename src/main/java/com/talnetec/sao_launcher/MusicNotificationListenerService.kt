package com.talnetec.sao_launcher

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

class MusicNotificationListenerService : NotificationListenerService() {
    override fun onListenerConnected() {
        super.onListenerConnected()
        connected = this
        MediaSessionTracker.attachContext(this)
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        // Sessions can no longer be read, so the tracker drops them and republishes.
        connected = null
        MediaSessionTracker.refreshAsync()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        // Art taken from the removed notification may be gone.
        MediaSessionTracker.removePackageAsync(sbn.packageName)
    }

    companion object {
        @Volatile
        private var connected: MusicNotificationListenerService? = null

        fun instance(): MusicNotificationListenerService? = connected
    }
}

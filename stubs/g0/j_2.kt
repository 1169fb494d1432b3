/*
 * Stand-in adapter: androidx.core's NotificationManagerCompat (not served), field b the framework
 * NotificationManager.
 */
package g0

import android.app.NotificationManager
import android.content.Context

class j_2(context: Context) {
    @JvmField
    val b: NotificationManager = context.getSystemService(NotificationManager::class.java)!!
}

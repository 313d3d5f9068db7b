/*
 * Static forwarders, each passing its arguments unchanged to one call: a permission request, a
 * dialog's create, a foreground start with a type, and a per-class cache lookup. They hold no
 * state.
 */
package kotlinx.coroutines.time

import android.app.Notification
import net.dorvidor.mediaplayer.MusicServicePlay
import net.dorvidor.music.PlayerActivity
import net.dorvidor.music.mediacutter.CutDialogClass

object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun callRequestPermissions(activity: PlayerActivity, permissions: Array<String>, requestCode: Int) : Unit = activity.requestPermissions(permissions, requestCode);
    @JvmStatic
    fun callCreateDialog(cdc: CutDialogClass) : Unit { cdc.create(); }
    @JvmStatic
    fun callStartForeground(play: MusicServicePlay, id: Int, notification: Notification, type: Int) : Unit = play.startForeground(id, notification, type);
    /**
     * ClassValue.get computes the value for a class on first request, then returns that stored
     * value for the same class.
     */
    @JvmStatic
    fun getCachedValue(cache: ClassValue<*>, type: Class<*>) : Any? = cache.get(type);
}

// The start: runs the app under Robolectric as its user does, with the stand-in reader of
// CcidReader.kt. Not one of the suite's tests: the README's start command runs it by name.
//   -Dreader=<ATR hex> | empty   the card in the reader, or an empty reader; no reader when unset
//   -Dgrant=no                   the user refuses USB permission (granted when unset)
//   -Dtap=list,atr,select_mf     the buttons that the user taps, in order
package jp.co.dorvito.rikb.licensedemo.stubs

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val reader = System.getProperty("reader")
        if (reader != null) {
            CcidReader.plugIn(reader.takeIf { it != "empty" }?.hexToByteArray(), System.getProperty("grant") != "no")
        }
        val activity = launch()
        fun text(name: String) =
            activity.findViewById<TextView>(activity.resources.getIdentifier(name, "id", activity.packageName)).text
        println(text("build_label"))
        for (tap in System.getProperty("tap", "").split(',').filter { it.isNotBlank() }) {
            val button = activity.findViewById<Button?>(activity.resources.getIdentifier("btn_$tap", "id", activity.packageName))
                ?: error("no button: $tap")
            button.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            println("[${button.text}]\n${text("result")}")
        }
    }
}

/** ホーム画面と同じく、マニフェストのランチャーIntentでアプリを起動する。 */
fun launch(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activity = Class.forName(intent.component!!.className) as Class<Activity>
    // Unlike a launch from the home screen, setup takes the activity through create, start and
    // resume synchronously in this thread, with no system task involved.
    return Robolectric.buildActivity(activity, intent).setup().get()
}

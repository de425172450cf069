package tech.ellavan.torrent

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start in Robolectric, not a test: `mvn -q test -Dtest=AppLauncher` (README). Opens
 * MainActivity as the launcher does, creates the TorrentService it asks for, lets the main looper
 * run, prints what the screen shows and saves it to target/screen.png. With -Dadd=<magnet link,
 * info-hash or .torrent link> it first types that into the add dialog and presses Add.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Uses the intent MainActivity asked to start, so the service gets what the launcher would
        // give it.
        val service = Robolectric.buildService(TorrentService::class.java,
            shadowOf(activity.application).nextStartedService).create().startCommand(0, 1)
        System.getProperty("add")?.let { link ->
            Thread.sleep(500)
            activity.findViewById<View>(R.id.fab).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.input)!!.setText(link)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Alternates real sleeps with one simulated second of looper time, so the one-second
        // refresh runs about five times on fresh engine data.
        repeat(5) {
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        println("Engine running: ${Engine.isRunning}")
        println("Toolbar: ${activity.findViewById<Toolbar>(R.id.toolbar).title}")
        val list = activity.findViewById<RecyclerView>(R.id.list)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println(listOf(R.id.name, R.id.state, R.id.stats).joinToString("\n  ") { row.findViewById<TextView>(it).text })
        }
        if (list.childCount == 0) println("Empty: ${activity.findViewById<TextView>(R.id.empty).text}")

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Drawing into the bitmap relies on the NATIVE graphics mode set on the class.
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screen.png")
        // Destroying the service lets the run end with the engine shut down.
        service.destroy()
    }
}

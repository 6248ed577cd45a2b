/*
 * The start: opens the app as a user would, on Robolectric (the phone's stand-in), with the
 * stand-in server and keystore. Writes the first screen to target/screen.png and prints its texts.
 * Run by stubs/start; its name keeps it out of `mvn test`.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bratalor.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Start {
    @Test fun start() {
        val server = StandInServer().start()
        System.setProperty("bratalor.host", server.url)
        KeystoreStandIn.register()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        val root = a.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        fun texts(v: View): List<String> = (v as? TextView)?.text?.toString()?.let { listOf(it) }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()
        println("BrataLor is running against the stand-ins at ${server.url}. On screen:")
        texts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
        println("Screenshot: target/screen.png")
        server.stop()
    }
}

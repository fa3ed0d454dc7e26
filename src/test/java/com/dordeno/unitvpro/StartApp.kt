package com.dordeno.unitvpro

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The start command (./start): the launcher activity under Robolectric with the stand-ins, driven
 * like a TV remote. Commands, one a line, come from the file or FIFO named by -Dstart.in; the
 * answers go to -Dstart.out (default stdout). Kept out of the default test run (pom.xml).
 *
 *   key DPAD_UP|DPAD_DOWN|DPAD_LEFT|DPAD_RIGHT|DPAD_CENTER|ENTER|BACK|...   a remote key
 *   text SOME TEXT      replaces the text of the focused field
 *   click VIEW_ID       a touch on the view with that id
 *   wait SECONDS        lets the app run
 *   shot FILE.png       a screenshot of the screen in front
 *   quit
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private lateinit var out: PrintStream
    private var lastToast: CharSequence? = null

    @Test
    fun start() {
        // The forked test JVM has no usable standard input: without -Dstart.in (./start sets it) there is nothing to do.
        val input = System.getProperty("start.in")?.let(::File) ?: return println("StartApp: run it through ./start")
        out = System.getProperty("start.out")?.let { PrintStream(FileOutputStream(it), true, "UTF-8") } ?: System.out
        val cwd = File(System.getProperty("start.cwd", "."))
        val xtream = StubServer.xtreamBase()
        out.println("Stand-ins running. Xtream server: $xtream (account demo / demo123). The panel stand-in refuses every device.")
        // A TV has no touch mode: focus moves with the remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        open(launch)
        pump(1_500)
        report()
        val reader = input.bufferedReader()
        while (true) {
            val line = reader.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            if (command == "quit") break
            try {
                when (command) {
                    "key" -> key(argument.trim())
                    "text" -> text(argument)
                    "click" -> click(argument.trim())
                    "wait" -> pump(((argument.trim().toDoubleOrNull() ?: 1.0) * 1000).toLong())
                    "shot" -> shot(File(argument.trim()).let { if (it.isAbsolute) it else File(cwd, it.path) })
                    else -> out.println("unknown command: $line")
                }
                if (command != "wait") pump(400)
            } catch (e: Throwable) {
                out.println("error: $e")
            }
            report()
        }
        stack.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        out.println("bye")
        if (out !== System.out) out.close()
    }

    private fun front(): Activity? = stack.lastOrNull()?.get()

    /** Android's order: the screen in front pauses, the new one starts and resumes, then the old one stops. */
    private fun open(intent: Intent) {
        val below = stack.lastOrNull()
        below?.pause()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        stack += Robolectric.buildActivity(type, intent).setup()
        below?.stop()
    }

    /** Runs the main looper for a while, following the activities the app opens and closes. */
    private fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(8)
            follow()
        } while (System.currentTimeMillis() < end)
    }

    private fun follow() {
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.component?.packageName != app.packageName) {
                out.println("(the app asked to open ${next.action ?: next.component}; not available here)")
                continue
            }
            open(next)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val finished = stack.filter { it.get().isFinishing }
        if (finished.isEmpty()) return
        // A finished front screen pauses, the one below restarts and resumes, then the finished one stops and goes.
        val wasFront = stack.last()
        stack.removeAll(finished)
        if (wasFront in finished) {
            runCatching { wasFront.pause() }
            stack.lastOrNull()?.let { runCatching { it.restart().resume() } }
            runCatching { wasFront.stop() }
        }
        finished.forEach { runCatching { it.destroy() } }
    }

    private fun root(): View? = front()?.window?.decorView

    private fun key(name: String) {
        val code = KeyEvent.keyCodeFromString(if (name.startsWith("KEYCODE_")) name else "KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
        val root = root() ?: return
        val handled = root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) or
            (root() ?: root).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        if (handled) return
        // What the system does with an arrow nobody took: move the focus.
        val direction = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> return
        }
        val focused = root.findFocus()
        val target = focused?.focusSearch(direction) ?: if (focused == null) root.focusSearch(direction) else null
        target?.requestFocus(direction)
    }

    private fun text(value: String) {
        val field = root()?.findFocus() as? EditText ?: return out.println("no text field has the focus")
        field.setText(value)
        field.setSelection(field.text.length)
    }

    private fun click(name: String) {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        val view = if (id == 0) null else root()?.findViewById<View>(id)
        if (view == null || !view.isShown) return out.println("no visible view $name")
        view.performClick()
    }

    private fun shot(file: File) {
        val view = root() ?: return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out.println("screenshot ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    private fun report() {
        val activity = front()
        ShadowToast.getTextOfLatestToast()?.takeIf { it != lastToast }?.let {
            lastToast = it
            out.println("toast: $it")
        }
        val focused = root()?.findFocus()
        val focus = focused?.let { view ->
            val name = if (view.id != View.NO_ID) runCatching { app.resources.getResourceEntryName(view.id) }.getOrDefault("#${view.id}") else "(no id)"
            val label = (view as? TextView)?.let { " \"" + (if (it is EditText && it.inputType and 0x80 != 0) "•".repeat(it.length()) else it.text) + "\"" }.orEmpty()
            "$name ${view.javaClass.simpleName}$label"
        } ?: "none"
        out.println("front: ${activity?.javaClass?.simpleName ?: "none"} | focus: $focus")
    }
}

// Launcher: the app's host and the phone's screen and touch, stand-ins both. Under Robolectric it
// creates PrintAgentApp, opens the launcher activity, starts the store server stand-in and keeps all
// of it running in real time until `quit` or the end of standard input. It reads typed lines: the
// screen's (screen, tap, type, restart), the device's (network, bluetooth, notification) and the
// store operator's (approve, pos-code, ticket, image, events, heartbeat, printer). `help` lists them.
package standin

import android.app.Activity
import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import com.calvero.printagent.MainActivity
import com.calvero.printagent.config.AgentConfig
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AgentHost {
    private val app = RuntimeEnvironment.getApplication()
    private val device = Device(app)
    private lateinit var server: StoreServer
    private lateinit var controller: ActivityController<MainActivity>
    private var shots = 0

    @Test
    fun run() {
        server = StoreServer().start()
        device.network(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { input.put(it) }
            input.put("quit")
        }
        println("Listo: ${server.apiBaseUrl} · escribe help")
        var last = System.nanoTime()
        while (true) {
            val now = System.nanoTime()
            device.pump(controller.get(), Duration.ofNanos(now - last))
            last = now
            val line = input.poll(20, TimeUnit.MILLISECONDS)?.trim() ?: continue
            if (line == "quit") break
            if (line.isEmpty()) continue
            val reply = runCatching { command(line) }.getOrElse { "Error: ${it.message}" }
            device.pump(controller.get())
            println(reply)
            println("> ")
            System.out.flush()
        }
        controller.pause().stop().destroy()
        server.close()
    }

    private fun command(line: String): String {
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val args = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return when (verb) {
            "help" -> HELP
            "screen" -> screen()
            "tap" -> tap(rest)
            "type" -> type(rest.substringBefore('='), rest.substringAfter('=', ""))
            "restart" -> {
                controller.pause().stop().destroy()
                controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                "Pantalla reabierta"
            }
            "approve" -> server.approve(args[0], args[1]).let { "Aprobado ${args[0]} para ${args[1]}" }
            "pos-code" -> server.issuePosCode(args[0])
            "ticket" -> queue(args[0], JSONArray(rest.substringAfter(' ', "").split('|').map { textLine(it.trim()) }))
            "image" -> {
                val png = Base64.encodeToString(File(args[1]).readBytes(), Base64.NO_WRAP)
                queue(args[0], JSONArray().put(JSONObject().put("type", "image").put("value", png)))
            }
            "events" -> server.events.joinToString("\n") { "${it.jobId.take(8)} ${it.status} intento ${it.attempt} ${it.message.orEmpty()}" }.ifEmpty { "Sin eventos" }
            "heartbeat" -> server.lastHeartbeat?.toString(2) ?: "Sin heartbeat"
            "printer" -> AgentConfig(app).defaultPrinterMac.let { mac -> "Impresora $mac:\n" + PrinterTape.readable(PrinterTape.bytes(mac)) }
            "network" -> device.network(rest == "on").let { "Red: $rest" }
            "bluetooth" -> device.bluetoothOff().let { "Bluetooth apagado" }
            "disconnect" -> device.printerDisconnected(AgentConfig(app).defaultPrinterMac).let { "Impresora desconectada" }
            "notification" -> notification(rest)
            else -> "Orden desconocida: $verb (help)"
        }
    }

    private fun queue(kind: String, lines: JSONArray): String {
        val location = server.linkedLocation() ?: return "Ningún agente vinculado"
        return "Ticket ${server.queueTicket(location.locationId, kind, lines)} para ${location.locationName}"
    }

    /** `---` is a separator, `# text` a centred large title, `* text` bold. */
    private fun textLine(text: String): JSONObject = when {
        text == "---" -> JSONObject().put("type", "separator")
        text.startsWith("# ") -> JSONObject().put("value", text.drop(2)).put("align", "center").put("height", "large")
        text.startsWith("* ") -> JSONObject().put("value", text.drop(2)).put("bold", true)
        else -> JSONObject().put("value", text)
    }

    private fun notification(action: String): String {
        val foreground: Notification = device.service?.let { shadowOf(it.get()).lastForegroundNotification }
            ?: return "Sin servicio en marcha"
        val current = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
            .firstOrNull { it.channelId == foreground.channelId } ?: foreground
        if (action.isNotEmpty()) {
            val match = current.actions.firstOrNull { it.title.toString() == action } ?: return "Sin acción $action"
            match.actionIntent.send()
            return "Acción $action enviada"
        }
        val text = current.extras.getCharSequence(Notification.EXTRA_TEXT)
        return "$text [${current.actions.joinToString { it.title }}]"
    }

    private fun views(view: View = controller.get().window.decorView, out: MutableList<View> = mutableListOf()): List<View> {
        if (view.visibility != View.VISIBLE) return out
        out.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) views(view.getChildAt(i), out)
        return out
    }

    private fun screen(): String {
        val lines = views().mapNotNull { view ->
            when (view) {
                is EditText -> "[campo ${view.hint}] ${view.text}"
                is RadioButton -> (if (view.isChecked) "(x) " else "( ) ") + view.text
                is CompoundButton -> "[switch ${if (view.isChecked) "sí" else "no"}] ${view.text}"
                is Button -> "[botón] ${view.text}"
                is TextView -> view.text.toString().takeIf { it.isNotBlank() }
                else -> null
            }
        }
        val content = (views().first { it is ScrollView } as ScrollView).getChildAt(0)
        val bitmap = Bitmap.createBitmap(content.width, content.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        content.draw(Canvas(bitmap))
        val file = File("target/screens/screen-${++shots}.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return lines.joinToString("\n") + "\nCaptura: $file"
    }

    private fun tap(text: String): String {
        val candidates = views().filterIsInstance<TextView>().filter { it !is EditText && it.isClickable }
        val view = candidates.firstOrNull { it.text.toString() == text }
            ?: candidates.firstOrNull { it.text.toString().contains(text, ignoreCase = true) }
            ?: return "No hay nada que pulsar con «$text»"
        view.performClick()
        return "Pulsado: ${view.text}"
    }

    private fun type(hint: String, text: String): String {
        val field = views().filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == hint }
            ?: return "No hay campo «$hint»"
        field.setText(text)
        return "Escrito en $hint"
    }

    companion object {
        private val HELP = """
            Pantalla: screen · tap TEXTO · type PISTA=TEXTO · restart · quit
            Dispositivo: network on|off · bluetooth off · disconnect · notification [ACCIÓN]
            Tienda: approve CÓDIGO SEDE · pos-code SEDE · ticket TIPO línea|---|# título|* negrita
                    image TIPO archivo.png · events · heartbeat · printer
            Sedes: loc-1 (Tienda Demo · Centro), loc-2 (Tienda Demo · Norte), loc-9 (Otra Tienda · Sur)
        """.trimIndent()
    }
}

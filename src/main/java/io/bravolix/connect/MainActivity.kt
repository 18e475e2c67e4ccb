/*
 * Draws the main screen that switches a VPN service on and off and stores the connection key it
 * uses. The status lives in the shared VpnState flows, and App reads it to pick colours and text.
 * Tapping the logo calls toggle. That either sends a stop action to the service, or gets the
 * system's VPN consent through the prepare launcher and then calls begin to start the service with
 * the saved link. KeyDialog turns pasted text into a link on the IO dispatcher. App then saves
 * that link in SharedPreferences and resets the status to OFF.
 */
package io.bravolix.connect

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen's status. ERROR is the only state whose subtitle comes from VpnState.msg rather than
 * a fixed string.
 */
enum class St { OFF, CONNECTING, ON, ERROR }

/**
 * These flows are shared across the process. The screen collects both, and also writes them from
 * toggle and from the dialog's save callback.
 */
object VpnState {
    val state = MutableStateFlow(St.OFF)
    val msg = MutableStateFlow("")
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { App() }
    }
}

private val Bg = Color(0xFF06070A)
private val Card = Color(0xFF12141C)
private val Amber = Color(0xFFFFB800)
private val Red = Color(0xFFFF2A3C)
private val Green = Color(0xFF2BE38B)
private val Muted = Color(0xFF8A90A0)

@Composable
fun App() {
    val ctx = LocalContext.current
    // The preferences hold only the "link" string. getString returns null when no key has been
    // saved yet, and that null is what toggle checks before connecting.
    val prefs = remember { ctx.getSharedPreferences("casper", Context.MODE_PRIVATE) }
    // The link is read from preferences once and then kept in memory. After a save it is updated
    // here directly, so the next tap uses the new key without reading preferences again.
    var link by remember { mutableStateOf(prefs.getString("link", null)) }
    var showDialog by remember { mutableStateOf(false) }
    val st by VpnState.state.collectAsState()
    val msg by VpnState.msg.collectAsState()

    // This launches the system's VPN consent screen. Only RESULT_OK goes on to start the service;
    // on a cancel nothing runs, and the status keeps its current value.
    val prepare = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) begin(ctx, link)
    }

    // OFF gets the same amber at 45% opacity, so a dim ring means idle and a solid amber ring
    // means connecting.
    val ring = when (st) {
        St.ON -> Green; St.ERROR -> Red; St.CONNECTING -> Amber; else -> Amber.copy(alpha = 0.45f)
    }
    val title = when (st) {
        St.ON -> "ЗАЩИЩЕНО"
        St.ERROR -> "ОШИБКА"
        St.CONNECTING -> "ПОДКЛЮЧЕНИЕ…"
        St.OFF -> "ОТКЛЮЧЕНО"
    }
    val sub = when (st) {
        St.ON -> "Весь трафик идёт через CASPER"
        // In ERROR the subtitle shows whatever text was last put into VpnState.msg, for example
        // the "add a key first" message that toggle sets.
        St.ERROR -> msg
        St.CONNECTING -> "Поднимаем защищённый туннель"
        St.OFF -> "Нажми на Каспера, чтобы подключиться"
    }

    MaterialTheme(colorScheme = darkColorScheme(background = Bg, surface = Card)) {
        Column(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(Red.copy(0.16f), Bg),
                        radius = 900f,
                    )
                )
                .systemBarsPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(16.dp))
            Text("CASPER", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
            Text("STEALTH NETWORK", color = Amber, fontSize = 10.sp, letterSpacing = 4.sp)
            Spacer(Modifier.height(48.dp))

            // Кнопка: логотип (R.drawable.logo), в выключенном состоянии — обесцвеченный.
            val bw = if (st == St.OFF) ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }) else null
            // The modifier order matters. The 4dp ring is drawn on the full 230dp box, then 14dp
            // of padding leaves a gap, and the clip and click handler apply to the inner 202dp
            // circle.
            Box(
                Modifier
                    .size(230.dp)
                    .border(4.dp, ring, CircleShape)
                    .padding(14.dp)
                    .clip(CircleShape)
                    .clickable { toggle(ctx, prepare, st, link) }
            ) {
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(if (st == St.OFF) 0.75f else 1f),
                    contentScale = ContentScale.Crop,
                    colorFilter = bw,
                )
            }

            Spacer(Modifier.height(28.dp))
            Text(title, color = if (st == St.ON) Green else (if (st == St.ERROR) Red else Color.White), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(8.dp))
            Text(sub, color = Muted, fontSize = 13.sp)
            // This weighted spacer takes all the leftover height, which pushes the key row and the
            // purchase button to the bottom of the screen.
            Spacer(Modifier.weight(1f))

            // Строка ключа
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Card).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("КЛЮЧ", color = Muted, fontSize = 10.sp, letterSpacing = 1.5.sp)
                    // With no saved key this shows the "not added" placeholder. Otherwise
                    // Config.nameOf supplies the label, on a single line.
                    Text(link?.let { Config.nameOf(it) } ?: "не добавлен", color = Color.White, maxLines = 1)
                }
                Button(onClick = { showDialog = true }, colors = ButtonDefaults.buttonColors(containerColor = Amber, contentColor = Color(0xFF1A0D00))) {
                    Text("+ Добавить")
                }
            }
            Spacer(Modifier.height(10.dp))
            OutlinedButton(
                onClick = {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleVpnBot")))
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) { Text("Купить подписку в @ExampleVpnBot") }
        }

        if (showDialog) {
            // On save, the link is kept in memory and written with apply(), which writes
            // asynchronously. Then the dialog closes and the status is forced to OFF, which clears
            // any earlier ERROR message from the subtitle.
            KeyDialog(onClose = { showDialog = false }, onSaved = { resolved ->
                link = resolved; prefs.edit().putString("link", resolved).apply(); showDialog = false
                VpnState.state.value = St.OFF
            })
        }
    }
}

/**
 * Starts the service in the foreground with the link as an extra. Callers reach this only after
 * VpnService.prepare reports that consent is already held, or after the consent screen returns OK.
 */
private fun begin(ctx: Context, link: String?) {
    ctx.startForegroundService(Intent(ctx, CasperVpnService::class.java).putExtra("link", link))
}

/**
 * For example, a tap while CONNECTING sends "stop". A tap while OFF with no key sets ERROR. A tap
 * while OFF with a key either asks for consent or starts the service directly.
 */
private fun toggle(ctx: Context, prepare: ManagedActivityResultLauncher<Intent, ActivityResult>, st: St, link: String?) {
    if (st == St.ON || st == St.CONNECTING) {
        // Stopping uses plain startService with the "stop" action instead of a foreground start.
        ctx.startService(Intent(ctx, CasperVpnService::class.java).setAction("stop"))
        return
    }
    if (link == null) { VpnState.msg.value = "Сначала добавь ключ"; VpnState.state.value = St.ERROR; return }
    // This returns null when the app already holds VPN consent; otherwise it returns the system
    // intent that must be launched first.
    val intent = VpnService.prepare(ctx)
    if (intent != null) prepare.launch(intent) else begin(ctx, link)
}

@Composable
fun KeyDialog(onClose: () -> Unit, onSaved: (String) -> Unit) {
    // These values are remembered inside the dialog. The dialog leaves composition when showDialog
    // becomes false, so each opening starts with empty text and no error.
    var text by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        try {
                            // Config.resolveKey runs off the main thread. Its result reaches
                            // onSaved back on the composition scope, which closes the dialog, so
                            // busy is reset only on failure.
                            onSaved(withContext(Dispatchers.IO) { Config.resolveKey(text) })
                        } catch (e: Throwable) { err = e.message ?: "Ошибка"; busy = false }
                    }
                }
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Отмена") } },
        title = { Text("Подключение") },
        text = {
            Column {
                Text("Вставь vless:// ключ или ссылку подписки из бота.", color = Muted, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                // Any edit clears the error, so a stale message never stays under changed text.
                OutlinedTextField(value = text, onValueChange = { text = it; err = "" }, modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("vless://... или https://...") }, minLines = 3)
                if (err.isNotEmpty()) Text(err, color = Red, fontSize = 12.sp)
            }
        },
        containerColor = Card,
    )
}

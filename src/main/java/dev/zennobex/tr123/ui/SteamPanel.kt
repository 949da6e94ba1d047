/*
 * Builds the Steam part of the settings screen: sign-in, the "playing on Steam" switch, the game
 * download and save-file transfer to and from files and Steam Cloud. Each composition reads state
 * held by the SteamSession, GameDownload, CloudSaves and AppState objects and draws controls for
 * it, and button clicks call back into those objects. Network work started here runs on plain
 * threads and posts its result back with runOnUiThread before it touches Compose state.
 * SteamSection supplies the result-registry owner that SaveSection's file pickers need.
 * SaveSection keeps its own remembered state: the status message, a refresh counter for the save
 * description, a fetched cloud save waiting for confirmation, a busy flag and an upload
 * confirmation flag.
 */
package dev.zennobex.tr123.ui

import android.app.Activity
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import dev.zennobex.tr123.AppState
import dev.zennobex.tr123.SaveFiles
import dev.zennobex.tr123.Settings
import dev.zennobex.tr123.steam.CloudSaves
import dev.zennobex.tr123.steam.GameDownload
import dev.zennobex.tr123.steam.SteamPresence
import dev.zennobex.tr123.steam.SteamSession
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Turns text into a bitmap with one pixel per QR module, so the bitmap is only as large as the
 * code matrix plus its 2-module margin.
 */
private fun qrBitmap(text: String): Bitmap {
    // Size 0 lets ZXing pick the smallest matrix; the Image scales it up.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 2))
    // ARGB_8888 gives opaque black and white pixels that setPixel can write one by one.
    val bmp = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
        // Set modules are black and the rest white, which gives the dark-on-light contrast phone
        // scanners read; the Image below draws it without smoothing so module edges stay sharp.
        bmp.setPixel(x, y, if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
    }
    return bmp
}

/** Steam account, game download and save file controls. */
@Composable
fun SteamSection(activity: Activity, settings: Settings, installDir: String, onInstallDir: (String) -> Unit) {
    // The save file launchers need an ActivityResultRegistryOwner; provide the activity when it is one.
    val owned = activity as? ComponentActivity
    // Either way SteamContent is composed, so the layout is the same; only the result registry the
    // file launchers use changes.
    if (owned != null) {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides owned) {
            SteamContent(activity, settings, installDir, onInstallDir)
        }
    } else {
        SteamContent(activity, settings, installDir, onInstallDir)
    }
}

@Composable
private fun SteamContent(
    activity: Activity, settings: Settings, installDir: String, onInstallDir: (String) -> Unit,
) {
    // Keyed on Unit, so init runs once each time this content enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { SteamSession.init(activity) }
    val ingame = AppState.inGame

    SectionTitle("Steam")
    // Exactly one branch is drawn for the current sign-in phase, and the UI follows the phase as
    // it changes.
    when (SteamSession.phase) {
        SteamSession.Phase.SIGNED_IN -> {
            Text("Signed in as ${SteamSession.accountName}", style = Classic.body)
            // Signing out is disabled while a download is running.
            GameButton("Sign out", Modifier, !GameDownload.running, 15.dp) { SteamSession.signOut() }
        }
        SteamSession.Phase.QR -> {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                SteamSession.qrUrl?.let { url ->
                    val bmp = remember(url) { qrBitmap(url).asImageBitmap() }
                    Image(bitmap = bmp, contentDescription = null,
                      modifier = Modifier.size(180.dp), filterQuality = FilterQuality.None)
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Open the Steam app on your phone, tap the shield (Steam Guard) and scan this code.",
                        style = Classic.small.copy(color = Classic.parchment))
                    GameButton("Cancel", Modifier, true, 15.dp) { SteamSession.cancel() }
                }
            }
        }
        SteamSession.Phase.NEED_CODE -> {
            // Remembered inside this branch, so the typed code is dropped when the phase moves on
            // and starts empty the next time a code is asked for.
            var code by remember { mutableStateOf("") }
            Text(SteamSession.codePrompt, style = Classic.small.copy(color = Classic.parchment))
            OutlinedTextField(
                value = code, onValueChange = { code = it }, singleLine = true,
                label = { Text("Code") }, textStyle = Classic.body, modifier = Modifier.fillMaxWidth(),
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                GameButton("Submit", Modifier, code.isNotBlank(), 15.dp) { SteamSession.submitCode(code) }
                GameButton("Cancel", Modifier, true, 15.dp) { SteamSession.cancel() }
            }
        }
        // Both in-progress phases share one indeterminate bar and a cancel button.
        SteamSession.Phase.CONNECTING, SteamSession.Phase.WAITING -> {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Classic.torch)
            GameButton("Cancel", Modifier, true, 15.dp) { SteamSession.cancel() }
        }
        SteamSession.Phase.SIGNED_OUT -> {
            // Remembered inside the signed-out branch, so the password form closes again after the
            // user leaves and later returns to this phase.
            var usePassword by remember { mutableStateOf(false) }
            if (SteamSession.hasToken) {
                Text("Saved sign-in: ${SteamSession.accountName}", style = Classic.small)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The empty callback means the result is shown only through the phase and
                    // message this panel already reads.
                    GameButton("Reconnect", Modifier, true, 15.dp) { SteamSession.resume {} }
                    GameButton("Forget", Modifier, true, 15.dp) { SteamSession.signOut() }
                }
            } else {
                Text("Sign in to download the game and use your Steam Cloud saves. Thor Raider only talks to Steam; your password is never stored.",
                    style = Classic.small)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    GameButton("Sign in with QR code", Modifier, true, 15.dp) { SteamSession.loginQr() }
                    GameButton("Use password", Modifier, true, 15.dp) { usePassword = !usePassword }
                }
                if (usePassword) {
                    var user by remember { mutableStateOf("") }
                    var pass by remember { mutableStateOf("") }
                    OutlinedTextField(value = user, onValueChange = { user = it }, singleLine = true,
                        label = { Text("Steam username") }, textStyle = Classic.body,
                        modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = pass, onValueChange = { pass = it }, singleLine = true,
                        label = { Text("Password") }, textStyle = Classic.body,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth())
                    // The username must be non-blank, but the password only needs to be non-empty,
                    // so a password made only of spaces is still accepted.
                    GameButton("Sign in", Modifier, user.isNotBlank() && pass.isNotEmpty(), 15.dp) {
                        // The password field is cleared as soon as it is handed over, so it does
                        // not stay in composition state; the username is kept.
                        SteamSession.loginCredentials(user, pass); pass = ""
                    }
                }
            }
        }
    }
    // Any session message is shown under whichever phase controls are on screen.
    if (SteamSession.message.isNotEmpty()) Text(SteamSession.message, style = Classic.small)

    // Steam presence setting; started right away if the game is running.
    var playing by remember { mutableStateOf(settings.steamPresence) }
    SwitchRow("Show as playing on Steam (counts playtime)", playing) {
        playing = it; settings.steamPresence = it
        // Turning the switch off always stops presence; turning it on starts presence here only
        // while a game is running.
        if (!it) SteamPresence.stop() else if (AppState.inGame) SteamPresence.start()
    }

    SectionTitle("Download the game")
    val downloading = GameDownload.running
    // Recomputed only when the running flag or the folder changes, so the figure refreshes when a
    // download starts or ends.
    val free = remember(downloading, installDir) { GameDownload.freeSpace(installDir) }
    Text("Downloads Tomb Raider I-III Remastered (build 25209630, about 6.2 GB) from your Steam library into the game folder above. Interrupted downloads resume and existing files are verified.",
        style = Classic.small)
    // Bytes are shown in decimal gigabytes, e.g. 7,500,000,000 becomes "7.5 GB"; the warning
    // colour is used when free space is below SIZE_BYTES.
    Text("Free space there: %.1f GB".format(free / 1e9),
        style = Classic.small.copy(color = if (free < GameDownload.SIZE_BYTES) Classic.torch else Classic.muted))
    // The status line remains after a download ends, as long as GameDownload keeps a non-empty
    // status.
    if (GameDownload.running || GameDownload.status.isNotEmpty()) {
        if (GameDownload.running) {
            LinearProgressIndicator(progress = { GameDownload.progress }, modifier = Modifier.fillMaxWidth(),
                color = Classic.torch)
        }
        Text(GameDownload.status, style = Classic.small)
    }
    // A saved token counts as signed in, so downloads are offered while the session phase is still
    // SIGNED_OUT.
    val signedIn = SteamSession.phase == SteamSession.Phase.SIGNED_IN || SteamSession.hasToken
    // Only the label changes with a valid-looking install; both labels start the same download
    // call.
    val repairing = settings.installLooksValid()
    GameButton(
        if (repairing) "Verify / repair game files" else "Download from Steam",
        Modifier,
        signedIn && !GameDownload.running && !ingame,
        15.dp,
    ) {
        Feedback.choose()
        // The completion callback is moved to the UI thread before it reports the folder and
        // clears AppState.prepared; a failed run changes nothing here.
        GameDownload.start(activity, installDir) { ok ->
            if (ok) activity.runOnUiThread { onInstallDir(installDir); AppState.prepared = false }
        }
    }

    SaveSection(activity, settings)
}

@Composable
private fun SaveSection(activity: Activity, settings: Settings) {
    val ingame = AppState.inGame
    var msg by remember { mutableStateOf("") }
    // Incrementing tick is what makes the save description below be rebuilt.
    var tick by remember { mutableIntStateOf(0) }
    // Cloud copy fetched and waiting for the user to confirm replacing the local saves.
    var cloudAsk by remember { mutableStateOf<CloudSaves.CloudSave?>(null) }
    var cloudBusy by remember { mutableStateOf(false) }
    var confirmUpload by remember { mutableStateOf(false) }
    val f = SaveFiles.file(settings)
    // Rebuilt only when tick changes, which happens after an import or after cloud saves are
    // written; exports leave the local file alone and do not bump it.
    val info = remember(tick) { SaveFiles.describe(f) }

    // A null uri means the picker was dismissed, and then nothing changes.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Both the success text and any thrown error become the status message, so a failed
            // import never leaves this composable.
            msg = runCatching { SaveFiles.import(activity, settings, uri) }
                .getOrElse { "Import failed: ${it.message}" }
            tick++
        }
    }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) {
            msg = runCatching { SaveFiles.export(activity, settings, uri) }
                .getOrElse { "Export failed: ${it.message}" }
        }
    }

    SectionTitle("Save file")
    Text("This device: $info", style = Classic.small)
    if (ingame) Text("Close the game to import saves; the running game would overwrite them.", style = Classic.small)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Import is blocked while in game, because the running game would overwrite the imported
        // file.
        GameButton("Import file", Modifier, !ingame, 15.dp) { importLauncher.launch(arrayOf("*/*")) }
        GameButton("Export file", Modifier, f.isFile, 15.dp) { exportLauncher.launch("savegame.dat") }
        val signedIn = SteamSession.phase == SteamSession.Phase.SIGNED_IN || SteamSession.hasToken
        // Only opens the confirmation panel and drops any pending cloud download choice, so at
        // most one of the two panels is shown after this click.
        GameButton("To Steam Cloud", Modifier, f.isFile && !cloudBusy && signedIn, 15.dp) {
            confirmUpload = true; cloudAsk = null
        }
        // Reconnects first, then fetches on a background thread and validates the data, so nothing
        // is written until the user confirms in the panel below.
        GameButton("From Steam Cloud", Modifier, !ingame && !cloudBusy && signedIn, 15.dp) {
            cloudBusy = true; msg = "Fetching your cloud save..."
            SteamSession.resume { ok ->
                if (!ok) {
                    cloudBusy = false
                    // Falls back to a fixed hint when the session leaves no message.
                    msg = SteamSession.message.ifEmpty { "Sign in to Steam first" }
                } else Thread {
                    // The fetch is network work, so it runs off the UI thread and its outcome is
                    // carried back as a Result.
                    val result = runCatching { CloudSaves.fetch() }
                    activity.runOnUiThread {
                        cloudBusy = false
                        result.getOrNull()?.let { save ->
                            val bad = SaveFiles.validate(save.data)
                            if (bad != null) msg = bad else { cloudAsk = save; msg = "" }
                        }
                        // A thrown error without a message gets a generic text.
                        result.exceptionOrNull()?.let { msg = it.message ?: "Cloud download failed" }
                    }
                }.start()
            }
        }
    }

    cloudAsk?.let { save ->
        Column(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(6.dp))
            .padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val slots = SaveFiles.usedSlots(save.data)
            // The date suffix is left out when the cloud copy has no modification time.
            val changed = save.modified?.let {
                ", changed ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(it)}"
            } ?: ""
            Text("Steam Cloud: $slots saves$changed", style = Classic.small.copy(color = Classic.parchment))
            Text("This device: $info", style = Classic.small.copy(color = Classic.parchment))
            Text("Replace the saves on this device with the cloud ones? The current file is backed up.",
                style = Classic.small)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Disabled in game; writing, recording the synced state, closing the panel and
                // bumping tick happen in this order, so the description below shows the new file.
                GameButton("Use cloud saves", Modifier, !ingame, 15.dp) {
                    msg = SaveFiles.write(settings, save.data)
                    CloudSaves.markSynced(settings, save.data)
                    cloudAsk = null; tick++
                }
                GameButton("Keep mine", Modifier, true, 15.dp) { cloudAsk = null }
            }
        }
    }
    if (confirmUpload) {
        Column(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(6.dp))
            .padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("This device: $info", style = Classic.small.copy(color = Classic.parchment))
            Text("Replace your Steam Cloud saves with the ones on this device? The current cloud file is backed up on this device first.",
                style = Classic.small)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Disabled while busy, so a second upload cannot start before the first reports
                // back.
                GameButton("Upload", Modifier, !cloudBusy, 15.dp) {
                    cloudBusy = true; msg = "Uploading to Steam Cloud..."
                    Thread {
                        val result = runCatching {
                            // When the connection cannot be made, that text becomes the result
                            // instead of an upload being tried.
                            if (!SteamPresence.ensureConnected()) "Sign in to Steam first"
                            else CloudSaves.upload(settings, true)
                        }
                        activity.runOnUiThread {
                            // The panel closes and the busy flag clears whether the upload
                            // succeeded, returned a message or threw.
                            cloudBusy = false; confirmUpload = false
                            msg = result.getOrElse { "Upload failed: ${it.message ?: it.javaClass.simpleName}" }
                        }
                    }.start()
                }
                GameButton("Cancel", Modifier, true, 15.dp) { confirmUpload = false }
            }
        }
    }

    // Automatic Steam Cloud upload while playing, with its status.
    var auto by remember { mutableStateOf(settings.cloudAutoUpload) }
    SwitchRow("Upload saves to Steam Cloud while playing", auto) {
        auto = it; settings.cloudAutoUpload = it
    }
    Text("Uploads a few seconds after the game saves. If the cloud saves changed on another device, " +
        "nothing is overwritten and you choose here.", style = Classic.small)
    // Shown while CloudSaves reports a conflict; the two buttons above are the way to settle it.
    if (CloudSaves.conflict) Text("Steam Cloud has newer saves from another device. Use " +
        "\"From Steam Cloud\" to take them, or \"To Steam Cloud\" to replace them with these.",
        style = Classic.small.copy(color = Classic.torch))
    if (CloudSaves.autoStatus.isNotEmpty()) Text(CloudSaves.autoStatus, style = Classic.small)

    // The latest message from any action in this section, shown last.
    if (msg.isNotEmpty()) Text(msg, style = Classic.small)
}

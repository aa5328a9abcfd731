package xin.dwy520ryj.bagdesign.account

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.StatusBanner
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

// Profile edit screen: header with cancel and save, the avatar panel with pick and remove actions,
// the name field, the status banner and a loading overlay.
@Composable
fun ProfileEditView(
    model: AccountModel,
    onClose: () -> Unit
) {
    // Plain remember, not rememberSaveable, so these reset if the activity is recreated. The
    // effect below then reseeds the name from the model.
    val name = remember { mutableStateOf("") }
    val avatar = remember { mutableStateOf<Bitmap?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Runs once, on first composition only, so later recompositions never overwrite what the user
    // has typed. A null display name starts the field empty, and clearing model.message keeps a
    // leftover banner from another screen out of view.
    LaunchedEffect(Unit) {
        name.value = model.displayName.orEmpty()
        model.message = null
    }

    // The callback receives a null uri when the picker is dismissed; it is forwarded unchanged.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onAvatarPicked(scope, context, avatar, error, loading, model, uri)
    }

    Box(Modifier.fillMaxSize().background(Theme.canvas)) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Theme.pagePadding, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CompactButton("取消", onClick = onClose, primary = false)
                Text(
                    "编辑资料",
                    modifier = Modifier.weight(1f),
                    color = Theme.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                // Save stays disabled while a request is in flight and when the name exceeds 40
                // UTF-16 chars (41 fails). An empty name is not blocked here.
                CompactButton(
                    "保存",
                    onClick = { onSave(scope, model, onClose, loading, error, name) },
                    modifier = Modifier.testTag("profile.save"),
                    enabled = !loading.value && name.value.length <= 40
                )
            }

            Row(
                Modifier.panelCard(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // A freshly picked bitmap always takes precedence over the stored avatar, which is
                // identified by account id and hash.
                avatar.value?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .testTag("profile.avatar.preview"),
                        contentScale = ContentScale.Crop
                    )
                } ?: run {
                    // Blank input falls back to the stored name, so "  " previews the current
                    // display name rather than an empty initial.
                    val previewName = name.value.trim().ifEmpty { model.displayName }
                    AvatarView(model.session?.accountId, model.avatarSha256, 72.dp, previewName)
                }
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    CompactButton(
                        "更换头像",
                        onClick = { launcher.launch("image/*") },
                        modifier = Modifier.testTag("profile.avatar.pick"),
                        primary = false
                    )
                    // Remove appears when either a stored avatar (hash set) or an unsaved local
                    // pick exists; with neither there is nothing to remove.
                    if (model.avatarSha256 != null || avatar.value != null) {
                        CompactButton(
                            "移除头像",
                            onClick = { onRemoveAvatar(scope, avatar, error, model, loading) },
                            modifier = Modifier.testTag("profile.avatar.remove"),
                            primary = false,
                            enabled = !loading.value
                        )
                    }
                }
                // Takes the leftover row width so the avatar and buttons stay packed at the start.
                Spacer(Modifier.weight(1f))
            }

            Column(Modifier.panelCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("姓名", color = Theme.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("profile.name"),
                    placeholder = { Text("输入姓名") },
                    singleLine = true,
                    shape = RoundedCornerShape(Theme.controlRadius),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Theme.field,
                        unfocusedContainerColor = Theme.field,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent
                    )
                )
            }

            model.message?.let { StatusBanner(it, true) }
        }

        // Declared after the Column inside the same Box, so the spinner card draws on top of the
        // form.
        if (loading.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Box(Modifier.clip(RoundedCornerShape(16.dp)).background(Theme.card).padding(20.dp)) {
                    CircularProgressIndicator(color = Theme.accent)
                }
            }
        }
    }
}

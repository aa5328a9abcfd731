package xin.dwy520ryj.bagdesign.library

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.designintent.PhotoPreparation
import xin.dwy520ryj.bagdesign.designintent.rememberPhotoPickers
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.CompactButton

// Screen for creating or editing a logo, either as a composed design or as a cropped photo.
@Composable
fun LogoStudioView(editing: LogoAsset? = null, onClose: () -> Unit) {
    val context = LocalContext.current
    val library = LogoLibrary.shared(context)
    val composeMode = remember { mutableStateOf(true) }
    val name = remember { mutableStateOf(editing?.name ?: "") }
    val composition = remember { mutableStateOf(editing?.composition ?: LogoComposition.default()) }
    val source = remember { mutableStateOf<Bitmap?>(null) }
    val processed = remember { mutableStateOf<Bitmap?>(null) }
    val backgroundRemoval = remember { mutableStateOf(true) }
    val cropSource = remember { mutableStateOf<Bitmap?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Composing is offered for new logos and for logos that already have a composition, so a
    // photo-based logo cannot be turned into a composed one.
    val canCompose = editing == null || editing.composition != null

    // Errors from the pickers go to the local message, and only the first picked image is kept,
    // which waits in cropSource until it is cropped.
    val photos = rememberPhotoPickers(
        { error.value = it },
        { images -> images.firstOrNull()?.let { cropSource.value = it } }
    )

    Column(modifier = Modifier.fillMaxSize().background(Theme.canvas)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CompactButton("取消", onClose, Modifier, false)
            Spacer(Modifier.weight(1f))
            Text(
                text = if (editing == null) "自定义 Logo" else "编辑 Logo",
                color = Theme.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.weight(1f))
            // The state holders themselves are passed, so saving reads their values at tap time
            // rather than at composition time.
            CompactButton(
                "保存",
                { saveLogo(editing, library, canCompose, onClose, processed, composeMode, composition, name, error) },
                Modifier.testTag("logoStudio.save")
            )
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // When composing is not allowed the mode row is hidden, and composeMode is never read,
            // because the branch below shows the stored image first.
            if (canCompose) {
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().testTag("logoStudio.mode")) {
                    SegmentedButton(
                        selected = composeMode.value,
                        onClick = { composeMode.value = true },
                        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2)
                    ) { Text("自定义") }
                    SegmentedButton(
                        selected = !composeMode.value,
                        onClick = { composeMode.value = false },
                        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2)
                    ) { Text("图片") }
                }
            }

            TextField(
                value = name.value,
                onValueChange = { name.value = it },
                modifier = Modifier.fillMaxWidth().testTag("logoStudio.name"),
                placeholder = { Text("名称") },
                singleLine = true,
                shape = RoundedCornerShape(Theme.controlRadius),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Theme.field,
                    unfocusedContainerColor = Theme.field,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                )
            )

            // An existing photo logo shows only its stored image; its name can still be edited.
            if (editing != null && !canCompose) {
                val image = library.image(editing)
                if (image != null) LogoPreviewCard(image)
            } else if (composeMode.value) {
                LogoComposerView(composition.value) { composition.value = it }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        if (photos.cameraAvailable) {
                            CompactButton("拍照", { photos.pickCamera() }, Modifier.weight(1f).testTag("logoStudio.camera"), false)
                        }
                        // Without a camera this is the only button, so its label drops the
                        // contrast with taking a photo.
                        CompactButton(
                            if (photos.cameraAvailable) "从相册选" else "选照片",
                            { photos.pickLibrary(1) },
                            Modifier.weight(1f).testTag("logoStudio.photoLibrary"),
                            false
                        )
                    }
                    val current = processed.value
                    // The background switch appears only once a cropped photo has been processed.
                    if (current != null) {
                        LogoPreviewCard(current)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("去除背景", color = Theme.ink, fontSize = 15.sp)
                            Spacer(Modifier.weight(1f))
                            // Toggling reprocesses from source, the cropped image, so the result
                            // can be switched back and forth.
                            Switch(
                                checked = backgroundRemoval.value,
                                onCheckedChange = {
                                    backgroundRemoval.value = it
                                    reprocessLogo(source, backgroundRemoval, processed)
                                },
                                modifier = Modifier.testTag("logoStudio.removeBackground"),
                                colors = SwitchDefaults.colors(checkedTrackColor = Theme.accent)
                            )
                        }
                    }
                }
            }

            // A local error takes precedence over the library's last error.
            val message = error.value ?: library.lastError
            if (message != null) {
                Text(message, color = Theme.danger, fontSize = 14.sp)
            }
        }
    }

    // The crop sheet is drawn over the studio while a picked photo waits to be cropped.
    val pending = cropSource.value
    // Declared after the main column so it draws above the studio.
    if (pending != null) {
        CropSheetOverlay(
            "Logo 照片",
            pending,
            { cropSource.value = null },
            { crop ->
                val prepared = PhotoPreparation.prepared(pending, crop, 1024)
                // A failed preparation returns the message for the crop sheet; null means the crop
                // was accepted.
                if (prepared == null) {
                    "裁剪范围太小或无效"
                } else {
                    // source must be set before reprocessLogo runs, since the processed preview is
                    // derived from it.
                    source.value = prepared
                    reprocessLogo(source, backgroundRemoval, processed)
                    null
                }
            }
        )
    }
}

@Composable
private fun LogoPreviewCard(image: Bitmap) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Image(
            bitmap = image.asImageBitmap(),
            contentDescription = "logoStudio.preview",
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
        )
    }
}

private val logoPalette = listOf(
    "#2B2118", "#8C5A2B", "#B23A2E", "#D97E33", "#E3B23C", "#5B7E46",
    "#2E7D6B", "#2F6690", "#4A4E9E", "#8E4B8E", "#8A8A8A", "#FFFFFF"
)

/*
 * Builds the screen that publishes one local part or logo to the community. The item is found once
 * from kind and itemId in the shared part library or the logo library. Its image and default texts
 * seed the preview and the two editable fields. Tapping Publish starts a coroutine that calls the
 * model's matching publish method and closes the screen only on a true result. The model's busy
 * and message state decide whether Publish is enabled and which banner shows beneath the fields.
 */
package xin.dwy520ryj.bagdesign.community

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.assembly.PartLibrary
import xin.dwy520ryj.bagdesign.library.AssetKind
import xin.dwy520ryj.bagdesign.library.LogoLibrary
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.StatusBanner
import xin.dwy520ryj.bagdesign.shell.Theme

/**
 * Publishes one of my parts ([AssetKind.PART], [itemId] = variant key) or logos ([AssetKind.LOGO],
 * [itemId] = logo id) to the community under an author name and a title. It closes once the model
 * reports success; a failure, or the sign-in the model asks for first, keeps it open.
 */
@Composable
fun CommunityLibraryPublishView(
    session: EngineSession,
    model: CommunityModel,
    kind: AssetKind,
    itemId: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the personal list is searched, by variant key. Any other kind, or a key with no match,
    // leaves part null.
    val part = if (kind == AssetKind.PART) PartLibrary.shared.personal.firstOrNull { it.variant.key == itemId } else null
    val logos = LogoLibrary.shared(context)
    val logo = if (kind == AssetKind.LOGO) logos.logo(itemId) else null
    // The bitmap is keyed on the found items, so it is rebuilt only when they change and not on
    // each keystroke in the text fields.
    val image = remember(part, logo) {
        part?.let { PartLibrary.shared.image(it.variant) } ?: logo?.let { logos.image(it) }
    }
    // The initial values are remembered with no key, so later changes to the account's display
    // name do not reset what the user typed. A null display name starts the field empty.
    var authorName by remember { mutableStateOf(session.account.displayName ?: "") }
    // The variant title takes priority over the logo name. When neither item was found, the field
    // starts empty.
    var name by remember { mutableStateOf(part?.variant?.title ?: logo?.name ?: "") }
    val fieldColors = TextFieldDefaults.colors(
        focusedContainerColor = Theme.field,
        unfocusedContainerColor = Theme.field,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
    )

    Column(Modifier.fillMaxSize().background(Theme.canvas)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CompactButton("取消", onClose, primary = false)
            Spacer(Modifier.weight(1f))
            Text("发布${kind.label}到社区", color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // Publish is enabled only when the model is not busy, an item was found, and both
            // texts are non-blank. For example, an author name of "   " keeps the button disabled.
            CompactButton(
                "发布",
                {
                    // The publish call runs in the composition's scope, so it is cancelled if this
                    // screen leaves composition before the call returns.
                    scope.launch {
                        // kind allows at most one of part and logo to be non-null. The else branch
                        // returning false keeps the screen open.
                        val published = when {
                            part != null -> model.publishPart(part, authorName, name)
                            logo != null -> model.publishLogo(logo, authorName, name)
                            else -> false
                        }
                        // A false result leaves the screen open, so the model's message can appear
                        // in the banner at the bottom.
                        if (published) onClose()
                    }
                },
                Modifier.testTag("communityPublish.submit"),
                enabled = !model.busy && (part != null || logo != null) && authorName.isNotBlank() && name.isNotBlank(),
            )
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            image?.let {
                Image(it.asImageBitmap(), name, Modifier.fillMaxWidth().height(180.dp), contentScale = ContentScale.Fit)
            }
            // This banner appears when itemId matched nothing for the given kind, the same case in
            // which Publish stays disabled.
            if (part == null && logo == null) StatusBanner("找不到这个${kind.label}", true)
            TextField(
                authorName, { authorName = it },
                Modifier.fillMaxWidth().testTag("communityPublish.author"),
                placeholder = { Text("作者名") }, singleLine = true,
                shape = RoundedCornerShape(Theme.controlRadius), colors = fieldColors,
            )
            TextField(
                name, { name = it },
                Modifier.fillMaxWidth().testTag("communityPublish.name"),
                placeholder = { Text("名称") }, singleLine = true,
                shape = RoundedCornerShape(Theme.controlRadius), colors = fieldColors,
            )
            Text("发布后所有人都能看到并添加到自己的库，可随时在社区中撤回。", color = Theme.ink.copy(alpha = 0.55f), fontSize = 13.sp)
            // The model's message is shown with the same banner flag as the not-found notice. The
            // banner disappears once the model clears the message.
            model.message?.let { StatusBanner(it, true) }
        }
    }
}

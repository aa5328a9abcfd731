/*
 * Draws a circular avatar on a tinted accent background, loading the image through AvatarStore and
 * falling back to a text initial or a person icon. Only accountId and avatarSha256 restart the
 * load; environment is read inside it but is not a restart key.
 */
package xin.dwy520ryj.bagdesign.account

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.shell.AppIcon
import xin.dwy520ryj.bagdesign.shell.Theme

@Composable
fun AvatarView(
    accountId: UUID?,
    avatarSha256: String?,
    size: Dp = 44.dp,
    fallbackInitial: String? = null,
    environment: AppEnvironment? = null,
) {
    // Starts as null, so the fallback shows while loading and stays if either id is missing or the
    // fetch fails.
    val image by produceState<ImageBitmap?>(initialValue = null, accountId, avatarSha256) {
        val env = environment ?: AppEnvironment.current
        value = if (accountId != null && avatarSha256 != null) AvatarStore.image(env, accountId, avatarSha256) else null
    }
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Theme.accent.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        // Copied into a local so the delegated state can be smart-cast in the when.
        val bitmap = image
        // Leading whitespace is trimmed, so " Ann" yields 'A'; a blank or null string gives null
        // and the icon is shown.
        val initial = fallbackInitial?.trim()?.firstOrNull()
        when {
            bitmap != null -> Image(bitmap, contentDescription = null, modifier = Modifier.size(size), contentScale = ContentScale.Crop)
            // Font size is 40% of the diameter, e.g. 44.dp gives 17.6.sp.
            initial != null -> Text(initial.toString(), color = Theme.accent, fontSize = (size.value * 0.4).sp, fontWeight = FontWeight.SemiBold)
            else -> AppIcon("person.fill", modifier = Modifier.size(size * 0.4f), color = Theme.accent)
        }
    }
}

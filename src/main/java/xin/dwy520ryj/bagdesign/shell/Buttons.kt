package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The one button body all shell buttons share: a rounded tile with an optional leading icon and a
 * single-line label. A disabled button keeps its colours at 40% opacity and ignores taps.
 */
@Composable
private fun ButtonBody(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    icon: String?,
    enabled: Boolean,
    height: Dp,
    fontSize: TextUnit,
    horizontalPadding: Dp,
    background: Color,
    foreground: Color,
    shape: RoundedCornerShape = RoundedCornerShape(Theme.controlRadius),
    border: Color? = null,
) {
    Row(
        modifier = modifier
            .heightIn(min = height)
            .clip(shape)
            .background(background)
            .let { if (border != null) it.border(1.dp, border, shape) else it }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.4f)
            .padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { AppIcon(it, Modifier.size(fontSize.value.dp + 2.dp), foreground) }
        Text(
            text,
            color = foreground,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A secondary action inside a panel. [selected] fills it with the accent colour (one of a
 * group), [destructive] turns the label red; [size] follows the shared [ActionSize] scale.
 */
@Composable
fun ActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: String? = null,
    enabled: Boolean = true,
    selected: Boolean = false,
    destructive: Boolean = false,
    size: ActionSize = ActionSize.REGULAR,
) {
    val (height, fontSize) = when (size) {
        ActionSize.MINI -> 28.dp to 12.sp
        ActionSize.SMALL -> 34.dp to 13.sp
        ActionSize.REGULAR -> 40.dp to 14.sp
        ActionSize.LARGE -> Theme.buttonHeight to 16.sp
    }
    ButtonBody(
        text = text,
        onClick = onClick,
        modifier = modifier,
        icon = icon,
        enabled = enabled,
        height = height,
        fontSize = fontSize,
        horizontalPadding = if (size <= ActionSize.SMALL) 10.dp else 14.dp,
        background = if (selected) Theme.accent else Theme.field,
        foreground = when {
            selected -> Color.White
            destructive -> Theme.danger
            else -> Theme.ink
        },
    )
}

/** The page's main call to action: accent fill, full button height. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: String? = null,
    enabled: Boolean = true,
) {
    ButtonBody(
        text = text,
        onClick = onClick,
        modifier = modifier.widthIn(min = 88.dp),
        icon = icon,
        enabled = enabled,
        height = Theme.buttonHeight,
        fontSize = 16.sp,
        horizontalPadding = 20.dp,
        background = Theme.accent,
        foreground = Color.White,
    )
}

/** The quieter companion of [PrimaryButton]: card fill, accent label, hairline border. */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    ButtonBody(
        text = text,
        onClick = onClick,
        modifier = modifier.widthIn(min = 88.dp),
        icon = null,
        enabled = enabled,
        height = Theme.buttonHeight,
        fontSize = 16.sp,
        horizontalPadding = 20.dp,
        background = Theme.card,
        foreground = Theme.accent,
        border = Theme.hairline,
    )
}

/** A small capsule button for rows and headers; [primary] fills it with the accent colour. */
@Composable
fun CompactButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
) {
    ButtonBody(
        text = text,
        onClick = onClick,
        modifier = modifier,
        icon = null,
        enabled = enabled,
        height = 32.dp,
        fontSize = 13.sp,
        horizontalPadding = 12.dp,
        background = if (primary) Theme.accent else Theme.field,
        foreground = if (primary) Color.White else Theme.accent,
        shape = RoundedCornerShape(50),
    )
}

/** A round icon-only button that floats over the canvas. */
@Composable
fun CircleIconButton(
    icon: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(Theme.card)
            .border(1.dp, Theme.hairline, CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        AppIcon(icon, Modifier.size(20.dp), Theme.ink)
    }
}

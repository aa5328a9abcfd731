/*
 * Turns dotted icon-name strings into Material ImageVectors through one fixed lookup table, and
 * falls back to a plain outlined circle for any unknown name. Callers pass a name to of and get
 * back a vector ready to draw, so screens never handle Material icon types directly. Several
 * outlined icons are imported under aliases because they share a simple name with a filled icon
 * imported here, such as AutoAwesome, MoreHoriz, Verified, CheckCircle, Image, ShoppingBag,
 * PhotoCamera, Star and Description. Without the aliases the two imports would clash.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AutoAwesome as OutlinedAutoAwesome
import androidx.compose.material.icons.outlined.CenterFocusStrong
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.CropFree
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Gesture
import androidx.compose.material.icons.outlined.GridOn
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.MoreHoriz as OutlinedMoreHoriz
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.Rectangle
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.ShowChart
import androidx.compose.material.icons.outlined.SwapCalls
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Texture
import androidx.compose.material.icons.outlined.Verified as OutlinedVerified
import androidx.compose.material.icons.outlined.CheckCircle as OutlinedCheckCircle
import androidx.compose.material.icons.outlined.Image as OutlinedImage
import androidx.compose.material.icons.outlined.ShoppingBag as OutlinedShoppingBag
import androidx.compose.material.icons.outlined.PhotoCamera as OutlinedPhotoCamera
import androidx.compose.material.icons.outlined.Star as OutlinedStar
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.AutoFixHigh
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.ContactPage
import androidx.compose.material.icons.outlined.Description as OutlinedDescription
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SyncProblem
import androidx.compose.ui.graphics.vector.ImageVector

/** Maps SF Symbol-style icon names to Material icons. */
object AppIcons {
    /**
     * Keys must match exactly, so near-identical names are separate entries: "sparkle" gets the
     * outlined AutoAwesome and "sparkles" the filled one, and pairs such as "bag.fill"/"bag" or
     * "star.fill"/"star" split between filled and outlined. Different keys may share one vector,
     * as "person.crop.circle" and its checkmark-badge variant both do with AccountCircle. With
     * mapOf, a later pair whose key repeats an earlier one silently replaces it, so check for an
     * existing key before adding a new entry.
     */
    private val map: Map<String, ImageVector> = mapOf(
        "arrow.down.right.and.arrow.up.left" to Icons.Filled.CloseFullscreen,
        "arrow.right" to Icons.AutoMirrored.Filled.ArrowForward,
        "arrow.up.arrow.down" to Icons.Filled.SwapVert,
        "arrow.up" to Icons.Filled.ArrowUpward,
        "arrow.uturn.backward" to Icons.AutoMirrored.Filled.Undo,
        "arrow.uturn.forward" to Icons.AutoMirrored.Filled.Redo,
        "bag.fill" to Icons.Filled.ShoppingBag,
        "bag" to Icons.Outlined.OutlinedShoppingBag,
        "camera.viewfinder" to Icons.Outlined.CropFree,
        "checkmark.circle.fill" to Icons.Filled.CheckCircle,
        "checkmark.circle" to Icons.Outlined.OutlinedCheckCircle,
        "checkmark" to Icons.Filled.Check,
        "chevron.down" to Icons.Filled.KeyboardArrowDown,
        "chevron.left" to Icons.Filled.KeyboardArrowLeft,
        "chevron.right" to Icons.Filled.KeyboardArrowRight,
        "chevron.up.chevron.down" to Icons.Filled.UnfoldMore,
        "chevron.up" to Icons.Filled.KeyboardArrowUp,
        "cube.transparent" to Icons.Outlined.Texture,
        "cube" to Icons.Filled.ViewInAr,
        "ellipsis.circle" to Icons.Outlined.OutlinedMoreHoriz,
        "ellipsis" to Icons.Filled.MoreHoriz,
        "exclamationmark.triangle.fill" to Icons.Filled.Warning,
        "link" to Icons.Filled.Link,
        "lock.fill" to Icons.Filled.Lock,
        "magnifyingglass" to Icons.Filled.Search,
        "person.fill" to Icons.Filled.Person,
        "photo.on.rectangle.angled" to Icons.Filled.Collections,
        "photo.on.rectangle" to Icons.Filled.Image,
        "photo" to Icons.Outlined.OutlinedImage,
        "pin.fill" to Icons.Filled.PushPin,
        "plus.circle.fill" to Icons.Filled.AddCircle,
        "plus" to Icons.Filled.Add,
        "questionmark.circle.fill" to Icons.Filled.Help,
        "rotate.left" to Icons.Filled.RotateLeft,
        "rotate.right" to Icons.Filled.RotateRight,
        "sparkle" to Icons.Outlined.OutlinedAutoAwesome,
        "sparkles" to Icons.Filled.AutoAwesome,
        "square.and.arrow.up" to Icons.Filled.IosShare,
        "square.and.arrow.down" to Icons.Outlined.Save,
        "star.fill" to Icons.Filled.Star,
        "star" to Icons.Outlined.OutlinedStar,
        "stop.fill" to Icons.Filled.Stop,
        "trash" to Icons.Outlined.Delete,
        "xmark.circle.fill" to Icons.Filled.Cancel,
        "xmark" to Icons.Filled.Close,
        "crown.fill" to Icons.Filled.WorkspacePremium,
        "camera.fill" to Icons.Filled.PhotoCamera,
        "camera" to Icons.Outlined.OutlinedPhotoCamera,
        "bubble.left.and.bubble.right.fill" to Icons.Filled.Forum,
        "square.stack.3d.up" to Icons.Outlined.Layers,
        "square.dashed" to Icons.Outlined.CropSquare,
        "scribble.variable" to Icons.Outlined.Gesture,
        "square.grid.3x3" to Icons.Outlined.GridView,
        "square.grid.2x2" to Icons.Outlined.GridOn,
        "seal" to Icons.Outlined.OutlinedVerified,
        "arrow.down.forward.and.arrow.up.backward" to Icons.Outlined.SwapCalls,
        "viewfinder" to Icons.Outlined.CenterFocusStrong,
        "checkmark.seal.fill" to Icons.Filled.Verified,
        "hand.raised" to Icons.Outlined.PanTool,
        // Profile and project library rows.
        "icloud" to Icons.Outlined.Cloud,
        "checkmark.icloud" to Icons.Outlined.CloudDone,
        "icloud.and.arrow.up" to Icons.Outlined.CloudUpload,
        "exclamationmark.icloud" to Icons.Outlined.SyncProblem,
        "photo.badge.wand" to Icons.Outlined.AutoFixHigh,
        "bubble.left.and.text.bubble.right" to Icons.AutoMirrored.Outlined.Chat,
        "checklist" to Icons.Outlined.Checklist,
        "arrow.clockwise" to Icons.Outlined.Refresh,
        "person.text.rectangle" to Icons.Outlined.ContactPage,
        "questionmark.circle" to Icons.AutoMirrored.Outlined.HelpOutline,
        "doc.text" to Icons.Outlined.OutlinedDescription,
        "info.circle" to Icons.Outlined.Info,
        "line.diagonal" to Icons.Outlined.ShowChart,
        "line.3.horizontal" to Icons.Outlined.Menu,
        "rectangle.portrait" to Icons.Outlined.Rectangle,
        "circle.circle" to Icons.Outlined.Circle,
        "square.and.pencil" to Icons.Outlined.Edit,
        "character.textbox" to Icons.Outlined.TextFields,
        "person.crop.circle" to Icons.Outlined.AccountCircle,
        "person.crop.circle.badge.checkmark" to Icons.Outlined.AccountCircle,
        "video" to Icons.Filled.Videocam,
        "doc.richtext" to Icons.Filled.Description,
        "shippingbox" to Icons.Filled.Inventory2,
    )

    /**
     * A missing or misspelled name, including one that differs only in case, never fails. It
     * returns Icons.Outlined.Circle, the same vector that "circle.circle" maps to, so an absent
     * entry shows up on screen as that circle.
     */
    fun of(name: String): ImageVector = map[name] ?: Icons.Outlined.Circle
}

/*
 * Lists the editor's panels, each pairing a string id with a display title and an outlined
 * Material icon. The order of declaration sets each constant's ordinal and its position in
 * entries.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CenterFocusStrong
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Texture
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 编辑器面板，label 中文。
 */
enum class EditorPanel(
    val id: String,
    val title: String,
    val icon: ImageVector,
) {
    SHAPE(id = "shape", title = "形状", icon = Icons.Outlined.CropSquare),
    MATERIAL(id = "material", title = "材质", icon = Icons.Outlined.Texture),
    /**
     * LOGO keeps a Latin title, while every other title is Chinese text.
     */
    LOGO(id = "logo", title = "Logo", icon = Icons.Outlined.Verified),
    COMPONENTS(id = "components", title = "部件", icon = Icons.Outlined.Layers),
    CAMERA(id = "camera", title = "视图", icon = Icons.Outlined.CenterFocusStrong),
    PRESENTATION(id = "presentation", title = "展示", icon = Icons.Outlined.Image),
    /**
     * The id values differ from the constant names, so code that looks panels up by id depends on
     * these strings and not on the names.
     */
    MAKE(id = "make", title = "制作", icon = Icons.Outlined.ContentCut);
}

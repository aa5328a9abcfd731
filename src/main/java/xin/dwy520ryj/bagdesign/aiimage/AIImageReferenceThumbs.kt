package xin.dwy520ryj.bagdesign.aiimage

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AIImageReferenceThumbs(model: AIImageModel) {
    // FlowRow wraps thumbs onto new rows, so any number fits; no references draw nothing.
    FlowRow {
        for (file in model.references) {
            ReferenceThumb(file.absolutePath)
        }
    }
}

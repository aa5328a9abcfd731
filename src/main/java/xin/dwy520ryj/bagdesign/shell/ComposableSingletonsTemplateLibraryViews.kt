package xin.dwy520ryj.bagdesign.shell

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The body runs unless the low two bits of changed equal 2 and the composer is skipping. Skipping
 * calls skipToGroupEnd so the composer's group structure stays aligned.
 */
@Suppress("UNCHECKED_CAST")
internal val lambda1740670255: Function2<Composer, Int, Unit> =
    composableLambdaInstance(1740670255, false) { composer: Composer, changed: Int ->
        if (changed and 3 != 2 || !composer.skipping) {
            TemplateLibraryViews1740670255(composer, 0)
        } else composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

/**
 * The key passed here is negative while the property name drops the sign. The first argument is
 * the group key, not the name.
 */
@Suppress("UNCHECKED_CAST")
internal val lambda1182813810: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-1182813810, false) { composer: Composer, changed: Int ->
        if (changed and 3 != 2 || !composer.skipping) {
            TemplateLibraryViews1182813810(composer, 0)
        } else composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

@Suppress("UNCHECKED_CAST")
internal val lambda1337405434: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-1337405434, false) { composer: Composer, changed: Int ->
        if (changed and 3 != 2 || !composer.skipping) {
            TemplateLibraryViews1337405434(composer, 0)
        } else composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

@Suppress("UNCHECKED_CAST")
internal val lambda188669421: Function2<Composer, Int, Unit> =
    composableLambdaInstance(188669421, false) { composer: Composer, changed: Int ->
        if (changed and 3 != 2 || !composer.skipping) {
            TemplateLibraryViews188669421(composer, 0)
        } else composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

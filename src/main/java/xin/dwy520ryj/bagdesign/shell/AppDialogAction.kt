package xin.dwy520ryj.bagdesign.shell

/**
 * A single button inside an [AppDialog]: [title] is the button's label,
 * [prominent] and [destructive] are its emphasis flags, and [run] is its action.
 */
class AppDialogAction(
    val title: String,
    val prominent: Boolean = false,
    val destructive: Boolean = false,
    val run: () -> Unit = {},
)

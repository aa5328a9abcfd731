/*
 * Holds the fixed list of assembly editing operation identifiers, each named
 * assembly.<group>.<action>. Selection and tree entries stand alone, while add, replace, delete,
 * attach and parameter each bring a preview, commit and cancelPreview triple.
 */
package xin.dwy520ryj.bagdesign.assembly

object AssemblyCommands {
    /**
     * Adding a new editing flow to this list means adding all three of its preview, commit and
     * cancelPreview entries, to match the existing flows.
     */
    val editingOperations: List<String> =
        listOf(
            "assembly.selection.select",
        "assembly.selection.setDepth",
        "assembly.selection.closeContext",
            "assembly.tree.tree",
            "assembly.add.preview",
            "assembly.add.commit",
            "assembly.add.cancelPreview",
            "assembly.replace.preview",
            "assembly.replace.commit",
            "assembly.replace.cancelPreview",
            "assembly.delete.preview",
            "assembly.delete.commit",
            "assembly.delete.cancelPreview",
            "assembly.attach.preview",
            "assembly.attach.commit",
            "assembly.attach.cancelPreview",
            "assembly.parameter.preview",
            "assembly.parameter.commit",
            "assembly.parameter.cancelPreview",
        )
}

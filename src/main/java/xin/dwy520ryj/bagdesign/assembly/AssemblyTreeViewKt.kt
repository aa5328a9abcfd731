package xin.dwy520ryj.bagdesign.assembly

val AssemblyPanelState.Section.title: String
    get() = AssemblyCopy.section(key)

val AssemblyPanelState.Item.title: String
    get() = AssemblyCopy.item(key)

val AssemblyPanelState.Item.value: String?
    get() = valueText ?: valueNumber?.toString()

private fun screenID(screen: AssemblyTreeModel.Screen): String = when (screen) {
    AssemblyTreeModel.Screen.FEATURES -> "assembly.features"
    AssemblyTreeModel.Screen.TREE -> "assembly.tree"
    AssemblyTreeModel.Screen.INSPECTOR -> "assembly.inspector"
    AssemblyTreeModel.Screen.LOADING -> "assembly.loading"
}

private fun inspectorTitleAction(
    onTitleClick: (String) -> Unit,
    state: AssemblyPanelState,
    selection: AssemblyPanelState.Selection,
) {
    // Selection name is used when context or its title is null.
    onTitleClick(state.context?.title ?: selection.name)
}

private fun inspectorItemAction(
    onItemClick: (String, String) -> Unit,
    item: AssemblyPanelState.Item,
) {
    // A null channel is reported as "assembly".
    onItemClick(item.channel ?: "assembly", item.id)
}

package xin.dwy520ryj.bagdesign.make

import java.io.File

/**
 * Every field has a default, so the no-argument instance is the blank state. This is not a data
 * class, so it has no copy(), and two instances are equal only when they are the same object.
 */
class MakePanelState(
    val panelKey: String = "",
    val requested: Boolean = false,
    val loading: Boolean = false,
    val error: String = "",
    val stale: Boolean = false,
    val selectedMaterials: Map<String, String> = emptyMap(),
    val temporaryMaterialOnly: Set<String> = emptySet(),
    val classQuantities: Map<String, Double> = emptyMap(),
    val manualPurchaseClasses: Set<String> = emptySet(),
    val plan: Plan? = null,
    val planSourceVersion: String = "",
    val requirements: List<ClassRequirement> = emptyList(),
    val optionsByClass: Map<String, List<Option>> = emptyMap(),
    val packages: List<Package> = emptyList(),
    val planTab: Int = 0,
    val planError: String = "",
    val checkReport: String = "",
    val incompatibility: List<String> = emptyList(),
    val impact: Impact? = null,
) {

    data class Option(
        val variant: String,
        val label: String,
    )

    /**
     * amount may be null, so callers must handle a missing quantity.
     */
    data class Material(
        val key: String,
        val name: String,
        val amount: Double?,
        val unit: String,
        val purchaseKnown: Boolean,
        val purchaseEditable: Boolean = false,
        val purchaseUnit: String = "",
        val manualPurchase: Boolean = false,
        val buy: String = "",
        val steps: List<PurchaseStep> = emptyList(),
        val ready: Boolean = false,
        val category: String = "",
    )

    /**
     * filePath checks the disk on every read. It is null when no package is set, and it can turn
     * null between reads if the file is deleted.
     */
    data class MakePackage(val last: Package? = null) {

        /** Path of the last package, only if it still exists on disk. */
        val filePath: String?
            get() = last?.path?.takeIf { File(it).exists() }
    }

    data class Package(val name: String, val path: String, val files: List<PackageFile>)

    data class PackageFile(val name: String, val role: String)

    /**
     * Counts start at zero and resolution starts null. The fields are vars and can be set after
     * construction.
     */
    data class Impact(
        var classification: String = "",
        var recommendation: String = "",
        var resolution: String? = null,
        var affectedPieces: Int = 0,
        var affectedOperations: Int = 0,
        var affectedCompleted: Int = 0,
        var conflicts: Int = 0,
        var needsNewMaterial: Boolean = false,
    )
}

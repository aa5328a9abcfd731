package xin.dwy520ryj.bagdesign.make

/**
 * Home's fields are mutable, and a data-class copy() shares the same Home instance, so changing it
 * through one state changes it for both. A default Home() reports canStart false.
 */
data class MakePanelState(
  val home: Home,
) {
  // Overview of the make panel: piece and operation counts, materials, tools and preparation state.
  data class Home(
    var patternPieces: Int = 0,
    var cutPieces: Int = 0,
    var operations: Int = 0,
    var cutOperations: Int = 0,
    var sewOperations: Int = 0,
    var checkpoints: Int = 0,
    var irreversibleOperations: Int = 0,
    var difficulty: Int = 0,
    var skill: String = "",
    var estimatedMinutes: Double = 0.0,
    var materials: List<Material> = emptyList(),
    var materialsKnown: Int = 0,
    var tools: List<Tool> = emptyList(),
    var missingTools: Int = 0,
    var canStart: Boolean = false,
    var primaryAction: String = "start",
    var staleNotice: String? = null,
    var resumeStep: String? = null,
    var session: Production? = null,
    var substitutes: List<Substitute> = emptyList(),
    var patternPdf: PatternPdf = PatternPdf(),
    var makePackage: MakePackage = MakePackage(),
    var preparation: Preparation = Preparation(),
  )

}

/*
 * Maps English strings from the engine to Chinese display text, keeping all state in read-only
 * maps so every function is a pure lookup. zh() does the core work: an exact phrase hit, then a
 * "name (value)" split, then a greedy longest-phrase walk over space-separated words. label(),
 * action(), summary(), sentence() and treatment() wrap zh() for particular string shapes. error()
 * sends engine messages through the code tables, sentence(), issueCode(), joinedError() and
 * finally the ordered regex list in interpolated(), several of which call back into error() or
 * zh(). Throughout, a result equal to its input means nothing translated, and callers test for
 * that to pick a fallback.
 */
package xin.dwy520ryj.bagdesign.shell

/**
 * Chinese display text for English strings that come from the engine: part
 * names, labels, actions, sentences, errors and findings.
 *
 * Free-form text is *composed* from the phrase table below, longest phrase
 * first. Text that cannot be translated falls back to the English it came
 * from rather than to nothing.
 */
object DisplayName {
    // Leading verbs recognised by action().
    val verbs = mapOf(
        "Add" to "添加",
        "Delete" to "删除",
        "Replace" to "替换",
        "Move" to "移动",
        "Attach" to "连接",
        "Edit" to "调整",
        "Apply" to "应用",
    )

    /** `english` may already be Chinese (or any script we don't compose) —
     *  such text passes through untouched. */
    fun zh(english: String): String {
        // A whole-string key returns at once, ahead of the parenthesis split and the word walk.
        // The lookup is case-sensitive, so "front" and "Front" are separate entries.
        phrases[english]?.let { return it }
        // "<name> (<value>)" is translated only when both halves translate.
        if (english.endsWith(")")) {
            // Only a string that ends in ")" and contains " (" is split. lastIndexOf makes the
            // last bracket group the value, so "Strap (Black)" gives the name "Strap" and the
            // value "Black".
            val open = english.lastIndexOf(" (")
            if (open >= 0) {
                val name = english.substring(0, open)
                val value = english.substring(open + 2, english.length - 1)
                val zhName = zh(name)
                // The value is tried as a whole phrase first and only then composed word by word,
                // so a multi-word colour or material still resolves.
                val zhValue = phrases[value] ?: zh(value)
                // Both halves must change. "Strap (Black)" becomes "肩带（黑色）" with full-width
                // parentheses, but "Strap (5)" comes back unchanged because zh("5") passes the
                // number through. Once this branch is entered, the string is never tried word by
                // word.
                return if (zhName == name || zhValue == value) english
                else "$zhName（$zhValue）"
            }
        }
        // Splitting on single spaces and dropping empties collapses runs of spaces. Multi-word
        // keys are found only because the words are rejoined with exactly one space.
        val words = english.split(" ").filter { it.isNotEmpty() }
        // A string made only of spaces has no words and is returned as given.
        if (words.isEmpty()) return english

        // Longest known phrase first. An English word with no entry leaves the
        // whole string in English — a half-translated label reads worse than a
        // uniform one.
        val out = ArrayList<String>(words.size)
        // i is the first word not yet consumed. Each pass either consumes a phrase, passes one
        // symbolic or non-ASCII word through, or abandons the whole string.
        var i = 0
        while (i < words.size) {
            var matched: String? = null
            var end = i
            // j counts down from the end, so the first hit is the longest phrase starting at i.
            // For "Front Zipper Pocket Tape", the first pass hits "Front Zipper Pocket" at j = 3
            // and the second hits "Tape". Each attempt rebuilds a joined string, so the work grows
            // with the square of the word count.
            for (j in words.size downTo i + 1) {
                val hit = phrases[words.subList(i, j).joinToString(" ")]
                if (hit != null) {
                    matched = hit
                    end = j
                    break
                }
            }
            // A hit is emitted as one piece, and end (exclusive) moves i to the first word the
            // phrase did not cover.
            if (matched != null) {
                out.add(matched!!)
                i = end
                continue
            }
            // Numbers, asset keys and text already in another script pass through.
            val word = words[i]
            // first() is safe because empty words were filtered out. A word is symbolic when it
            // starts with '#' or holds only digits and dots, such as "30" or "1.5". A signed value
            // like "-5" is neither, so it stops translation.
            val symbolic = word.first() == '#' || word.all { it.isDigit() || it == '.' }
            // Any non-ASCII character, for example Chinese already in the text, lets the word
            // through unchanged.
            if (symbolic || word.any { !it.isAscii() }) {
                out.add(word)
                i++
                continue
            }
            // The original input is returned, not the partly built output, so callers see an
            // unchanged string and treat it as a miss.
            return english
        }

        // Pieces are joined with a space unless both sides of the join are
        // non-ASCII.
        return buildString {
            // The buffer's last character and the piece's first character choose the separator.
            // ["正面 Logo", "黑色"] joins as "正面 Logo 黑色" because 'o' is ASCII, while ["前拉链袋", "拉链布带"]
            // joins with nothing between.
            for (piece in out) {
                val last = lastOrNull()
                val first = piece.firstOrNull()
                when {
                    // The first piece, or an empty piece, is appended with no leading space.
                    last == null || first == null -> append(piece)
                    !last.isAscii() && !first.isAscii() -> append(piece)
                    else -> append(' ').append(piece)
                }
            }
        }
    }

    // Labels such as "Preset <a>: <b>", "Hardware: <a>" or "<a>: <b>".
    fun label(english: String): String {
        // The first group is greedy, so with several ": " separators the split falls at the last
        // one. There is no unchanged-output check: halves that fail stay English inside the
        // Chinese frame. For example, "Preset Body: Black" gives "包身预设：黑色".
        Regex("""^Preset (.+): (.+)$""").find(english)?.let {
            return "${zh(it.groupValues[1])}预设：${zh(it.groupValues[2])}"
        }
        // Everything after "Hardware: " goes through zh() as one string.
        Regex("""^Hardware: (.+)$""").find(english)?.let {
            return "五金：${zh(it.groupValues[1])}"
        }
        // Greedy matching splits at the last " to ", so "Override Strap to Black" gives "肩带改为黑色".
        Regex("""^Override (.+) to (.+)$""").find(english)?.let {
            return "${zh(it.groupValues[1])}改为${zh(it.groupValues[2])}"
        }
        // "<a>: <b>" is used when either side translates.
        Regex("""^(.+): (.+)$""").find(english)?.let {
            // Both sides go through zh(), not the verbs table. "Edit: Front Panel" keeps "Edit"
            // (no phrase entry) but turns "Front Panel" into "前片", giving "Edit：前片".
            val verb = zh(it.groupValues[1])
            val target = zh(it.groupValues[2])
            // When neither side changes, the colon form is dropped and the whole label falls
            // through to action() below.
            if (verb != it.groupValues[1] || target != it.groupValues[2]) return "$verb：$target"
        }
        val whole = action(english)
        // action() returns its input when the first word is no known verb or the object fails.
        // Only then is the label composed as a whole by zh().
        return if (whole == english) zh(english) else whole
    }

    // Any string whose first word is a known verb.
    fun action(english: String): String {
        val gap = english.indexOf(' ')
        // A single word has no object, so it is returned untouched even when it is a known verb.
        if (gap < 0) return english
        // The first word must equal a key of verbs exactly, including case.
        val verb = verbs[english.substring(0, gap)] ?: return english
        val rest = english.substring(gap + 1)
        val object_ = zh(rest)
        // An object that zh() leaves unchanged is still accepted when it contains non-ASCII text,
        // so "Add 口袋" gives "添加口袋". An ASCII object that fails, or a bare number as in "Move 5",
        // leaves the whole string in English.
        if (object_ == rest && rest.any { it.code >= 0x80 }.not()) return english
        // The verb and object are joined without a space, so "Add Front Pocket" becomes "添加前口袋".
        return "$verb$object_"
    }

    // Comma-separated items; in "<count> × <name>" only the name is translated.
    fun summary(english: String): String = english.split(", ").joinToString("，") { part ->
        val gap = part.indexOf(" × ")
        // Items are split on ", " and rejoined with a full-width comma. Everything up to and
        // including the first " × " (gap + 3 characters) is kept, so "2 × D-Ring, Lining" becomes
        // "2 × D 环，里布". An item whose name does not translate stays English.
        if (gap < 0) zh(part) else "${part.substring(0, gap + 3)}${zh(part.substring(gap + 3))}"
    }

    /**
     * Kinds are matched as lowercase hyphenated keys. Any other kind goes through zh() and may
     * come back unchanged.
     */
    fun treatment(kind: String): String = when (kind) {
        "embroidery" -> "刺绣"
        "deboss" -> "压凹"
        "emboss" -> "压凸"
        "foil-stamp" -> "烫金"
        "print" -> "印花"
        "applique" -> "贴花"
        "edge-paint" -> "油边"
        "logo-decal" -> "Logo 贴纸"
        else -> zh(kind)
    }

    // Fixed engine sentences, plus "Covered by the …" and "Reserved for the …".
    fun sentence(english: String): String {
        if (english.startsWith("Covered by the ")) {
            // The part after the prefix gets its first letter upper-cased to meet the title-case
            // phrase keys, so "Covered by the pocket" looks up "Pocket" and returns "被口袋遮挡". Only
            // the first letter changes, so "front pocket" becomes "Front pocket", which matches no
            // key.
            val part = zh(english.drop("Covered by the ".length).capitalized())
            // When the part does not translate, the text goes on to the fixed table below and,
            // unless listed there, comes back unchanged.
            if (part != english.drop("Covered by the ".length).capitalized()) return "被${part}遮挡"
        }
        if (english.startsWith("Reserved for the ")) {
            val part = zh(english.drop("Reserved for the ".length).capitalized())
            // This follows the same rule as the prefix above: "Reserved for the zipper" looks up
            // "Zipper" and returns "拉链的预留位置".
            if (part != english.drop("Reserved for the ".length).capitalized()) return "${part}的预留位置"
        }
        // Only exact, case-sensitive matches count. Several engine messages share one Chinese
        // text, such as all the "unknown …" variants and the three "payload invalid" ones.
        // Anything unlisted returns unchanged so that error() can try its next step.
        return when (english) {
            "unknown tree action", "unknown projection", "unknown mode", "unknown tool", "unknown view",
            "unknown direction", "unknown make action", "unknown manipulator", "unknown exploded group",
            "unknown region action", "unknown camera action", "unknown strategy" -> "未知的操作"
            "no editable surface" -> "没有可编辑的表面"
            "result must be pass | fail" -> "结果只能选通过或不通过"
            "editor.command payload invalid" -> "指令格式不对"
            "no rework is pending" -> "没有待返工"
            "Too close to a seam" -> "离缝线太近"
            "a turntable video is rendering" -> "正在渲染转台视频"
            "finish all required operations first" -> "先完成所有必需工序"
            "nothing deeper to select" -> "没有更深一层可选"
            "move needs dxMm / dyMm, centerMm, centerUv or pointMm" -> "缺少移动参数"
            "scale needs factor or widthMm" -> "缺少缩放参数"
            "valid planned line, material and positive quantity required" -> "用料信息不完整"
            "incompatible actual material" -> "材料与计划不一致"
            "frames not written" -> "视频帧没有写完"
            "run must be start | pause | resume | stop" -> "运行方式无效"
            "hex must be #RRGGBB" -> "颜色应为 #RRGGBB"
            "offset must not be negative" -> "偏移不能为负"
            "bridge cancelled" -> "操作已取消"
            "no gesture to end" -> "没有进行中的手势"
            "assembly.parameter needs parameters, preset or hardwareSet" -> "缺少参数、预设或五金"
            "hard exclusions cannot be confirmed" -> "硬限制不能确认放行"
            "preset is required" -> "缺少预设"
            "template must be blank or golden-tote" -> "包型只能选空白或 Golden Tote"
            "Fill sizes itself to the area; switch to Fit or a logo size first" -> "铺满模式自动充满，请先切到适配或 Logo 尺寸"
            "manifest and digest are required" -> "缺少清单或摘要"
            "planned component and definitionKey required" -> "缺少部件或材料"
            "setCrop needs crop" -> "缺少裁剪参数"
            "incompatible actual component" -> "部件与计划不一致"
            "Fit / Fill belong to Full Image Mode" -> "适配 / 铺满只属于整图模式"
            "cannot place here" -> "这里放不下"
            "Fill does not rotate" -> "铺满模式不支持旋转"
            "valid operation and status required" -> "缺少工序或状态"
            "no region picked" -> "没有选中区域"
            "Fill already covers the area" -> "铺满模式已覆盖整个区域"
            "projectId is required" -> "缺少项目"
            "complete prerequisite operations first" -> "先完成前置工序"
            "active session required" -> "先开始制作"
            "amount must be within [0, 1]" -> "取值应在 0 到 1 之间"
            "Folded around the strap hardware" -> "绕过肩带五金"
            "no overlapping region to cycle to" -> "没有可切换的重叠区域"
            "the selection already uses that material" -> "选中的部件已经在用这种材料"
            "fps must be 24 | 30 | 60" -> "帧率只能选 24 / 30 / 60"
            "select an artwork first" -> "先选一张图"
            "a required operation cannot be skipped" -> "必需工序不能跳过"
            "already follows its style group" -> "已经在跟随风格组"
            "no open project" -> "没有打开的项目"
            "setAspectLock needs aspectLock" -> "缺少宽高锁定参数"
            "confirm the checkpoint first" -> "先确认检查点"
            "attachment not found" -> "找不到这个连接"
            "the operation changes nothing" -> "这次操作没有实际修改"
            "select a part first" -> "先选一个部件"
            "hardware colour is a finish variant, not a free colour" -> "五金颜色是表面处理选项，不能自由选色"
            "editMode must be logo | full-image" -> "放置方式只能是 Logo 或整图"
            "depth must be beginner | advanced | professional" -> "深度只能选入门、进阶或专业"
            "gesture must be tap | longPress" -> "手势只能选点按或长按"
            "contentId is required" -> "缺少内容"
            "bad nonce" -> "校验失败"
            "view is required" -> "缺少视角"
            "nothing to commit" -> "没有待确认的修改"
            "audience must be beginner | professional" -> "对象只能选入门或专业"
            "this part does not follow a style group" -> "这个部件不跟随风格组"
            "unknown stage" -> "找不到这个阶段"
            "refresh the stale plan before starting" -> "计划已过期，先刷新再开始"
            "confirm restarting with new material; completed physical work is kept on the previous session" -> "换料需要重新开始，已做的实体加工算在上一次"
            "speed must be within (0, 45]" -> "速度应在 0–45 之间"
            "host part removed" -> "所在部件被移除了"
            "source must be canvas | tree" -> "来源只能选画布或结构树"
            "already at the last step" -> "已经是最后一步"
            "a production session already exists" -> "已有进行中的制作"
            "framing must be wholeProduct | bodyPriority" -> "构图只能选整包或包身"
            "a part cannot attach to itself" -> "部件不能连到自己"
            "confirm restarting with new material" -> "换料需要重新开始"
            "scale must be positive" -> "缩放比例必须大于 0"
            "component not found" -> "找不到这个部件"
            "start a production session first" -> "先开始制作"
            "raster import needs pixel width and height" -> "位图需要像素宽高"
            "mode must be navigation | local-edit | surface-edit" -> "模式无效"
            "feature not found" -> "找不到这个功能"
            "nothing to replace" -> "没有可替换的部件"
            "Beginner keeps the aspect ratio locked" -> "入门模式锁定宽高比"
            "project.sync payload invalid" -> "指令格式不对"
            "edgeAlign needs edge" -> "缺少对齐边"
            "background must be studio | transparent" -> "背景只能选影棚或透明"
            "profile must be beginner | advanced | professional" -> "模式只能选入门、进阶或专业"
            "already at the top level" -> "已经是最外层"
            "axis must be horizontal | vertical | both" -> "轴向无效"
            "direction must be clockwise | counterclockwise" -> "方向只能选顺时针或逆时针"
            "action must be detach | reattach | attach" -> "操作无效"
            "resolve the physical conflict before continuing" -> "先解决用料冲突"
            "definition not registered" -> "部件定义未注册"
            "rotate needs rotationDeg or deltaDeg" -> "缺少旋转参数"
            "complete prerequisite operations first; completed physical work cannot be reset" -> "先完成前置工序；已做的实体加工不能重置"
            "studio is required" -> "缺少影棚"
            "pick a spot on the bag first" -> "先在包上选一个位置"
            "nothing selected" -> "没有选中部件"
            "custom colour must be #RRGGBB" -> "颜色应为 #RRGGBB"
            "action is required" -> "缺少操作"
            "already detached" -> "已经拆开了"
            "Fill covers the whole area; adjust the crop instead" -> "铺满模式覆盖整个区域，请调整裁剪"
            "checkPlacement needs a selected surface or target component#surface" -> "先选一个表面"
            "Beginner cannot keep artwork outside the safe area" -> "入门模式不能把图留在安全区外"
            "already at the first step" -> "已经是第一步"
            "accountId is required" -> "缺少账号"
            "content.library payload invalid" -> "指令格式不对"
            "edge must be left | right | top | bottom" -> "对齐边无效"
            "target must be <componentId>#<regionKey>" -> "目标应为「部件#区域」"
            "no material to recolour" -> "没有可改色的材料"
            "scope is not available here" -> "此范围不可用"
            "name is required" -> "请填写名称"
            "aspect must be device | 1:1" -> "比例只能选设备或 1:1"
            "value must be a number or a string" -> "取值格式不对"
            "export is requested with the export action, not set as a mode" -> "导出是单独的操作，不是一个模式"
            "by must be semantic | style" -> "方式只能选语义或样式"
            "On the top fold line" -> "在顶部折线上"
            "empty message" -> "内容为空"
            else -> english
        }
    }

    // Bag areas named in "no <what> on this bag".
    private fun bagPart(what: String): String = when (what) {
        "exterior" -> "外观"
        "interior" -> "内里"
        "logo" -> "Logo"
        "pocket" -> "口袋"
        "hardware" -> "五金"
        "zipper" -> "拉链"
        else -> zh(what.capitalized()).takeIf { it != what.capitalized() } ?: what
    }

    // Artwork placement states.
    private fun artworkStatus(status: String): String? = when (status) {
        "resolved" -> "已就位"
        "remapped" -> "已随几何重映射"
        "stale" -> "图案已过期"
        "incompatible" -> "区域不再接受这类图"
        "unplaced" -> "还未放置"
        "missing-surface" -> "所在的面没了"
        else -> null
    }

    /**
     * Each class in a " / "-separated list is trimmed and translated on its own, then rejoined.
     * "leather / metal" gives "皮革 / 金属", and an unknown class keeps its English.
     */
    private fun materialClasses(list: String): String =
        list.split(" / ").joinToString(" / ") { materialClass(it.trim()) }

    /**
     * "fabric" and "textile" share one Chinese name. Any other value passes through as given.
     */
    private fun materialClass(value: String): String = when (value) {
        "fabric", "textile" -> "布料"
        "leather" -> "皮革"
        "metal" -> "金属"
        "thread" -> "缝线"
        "synthetic" -> "合成材料"
        else -> value
    }

    /**
     * These kinds come from "unknown <kind> …" messages. Many map to the same generic word, and an
     * unlisted kind comes back unchanged so unknownKindFuzzy() can detect the miss.
     */
    private fun unknownKind(kind: String): String = when (kind) {
        "action" -> "操作"
        "checkpoint failure" -> "操作"
        "kind" -> "类型"
        "op" -> "操作"
        "verb" -> "操作"
        "make action" -> "操作"
        "asset" -> "资源"
        "view" -> "视角"
        "exploded group" -> "爆炸组"
        "tool" -> "工具"
        "render mode" -> "模式"
        "mode" -> "模式"
        "profile" -> "模式"
        "capability profile" -> "模式"
        "parameter" -> "参数"
        "step" -> "步骤"
        "stage" -> "步骤"
        "placement mode" -> "放置方式"
        "style preset" -> "预设"
        "preset" -> "预设"
        "preset view" -> "视角"
        "size preset" -> "预设"
        "feature definition" -> "功能"
        "feature" -> "功能"
        "component pack" -> "内容包"
        "component definition" -> "部件"
        "component" -> "部件"
        "material card" -> "材料"
        "material pack" -> "内容包"
        "material" -> "材料"
        "semantic" -> "语义"
        "channel" -> "通道"
        "tree action" -> "操作"
        "failure" -> "操作"
        "region action" -> "操作"
        "point" -> "轮廓点"
        "contour point" -> "轮廓点"
        "transform" -> "变换"
        "anchor" -> "锚点"
        "shape action" -> "操作"
        "golden tote asset" -> "资源"
        "strategy" -> "策略"
        "tier" -> "档位"
        "interaction mode" -> "模式"
        "validation profile" -> "模式"
        "view set", "benchmark set" -> "视角组"
        "direction" -> "方向"
        "projection" -> "投影"
        "selection target" -> "选中目标"
        "geometry parameter" -> "参数"
        "manipulator" -> "控制器"
        "studio" -> "影棚"
        "resolution" -> "处理方式"
        "camera action" -> "操作"
        "region" -> "区域"
        else -> kind
    }

    // A compound kind may be unknown as a whole; use the longest leading
    // phrase we know.
    private fun unknownKindFuzzy(kind: String): String {
        // The split is on single spaces, and leading word counts are tried from longest to
        // shortest.
        val words = kind.split(" ")
        for (size in words.size downTo 1) {
            // For "material card id", the three-word head misses, then "material card" maps to
            // "材料".
            val head = words.take(size).joinToString(" ")
            val name = unknownKind(head)
            // The first head that unknownKind() changes decides, so a longer known phrase beats a
            // shorter one at the same start.
            if (name != head) return name
        }
        // With no known leading phrase the kind reads as an action, so this function only ever
        // returns table text, never English.
        return "操作"
    }

    // Argument names as they appear in "<arg> is required".
    private fun argName(arg: String): String = when (arg) {
        "artworkKey" -> "图案"
        "cardId" -> "材料卡"
        "cloudRevision" -> "云端版本"
        "accountId" -> "账号"
        "revisionId" -> "版本"
        "planned material line key" -> "计划材料行"
        "actual quantity" -> "实际用量"
        "mimeType" -> "文件类型"
        "manifest" -> "清单"
        "document" -> "文档"
        "definitionKey" -> "材料"
        "digest" -> "摘要"
        "contentHash" -> "文件指纹"
        "sha256:hex" -> "文件指纹"
        "projectId" -> "项目"
        "contentId" -> "内容"
        "preset" -> "预设"
        "by" -> "方式"
        "op" -> "操作"
        "step" -> "步骤"
        "stage" -> "阶段"
        "degrees" -> "角度"
        "sizeMm" -> "尺寸"
        "sizeMm [width, height]" -> "尺寸"
        "pixelSize" -> "像素尺寸"
        "status" -> "状态"
        "strategy" -> "策略"
        "size" -> "尺寸"
        "export size" -> "导出尺寸"
        "projectId, name" -> "项目和名称"
        "view" -> "视角"
        "depth" -> "深度"
        "profile" -> "模式"
        "audience" -> "对象"
        "semantic" -> "语义"
        "seconds" -> "时长"
        "speed" -> "速度"
        "framing" -> "构图"
        "fps" -> "帧率"
        "aspect" -> "比例"
        "background" -> "背景"
        "studio" -> "影棚"
        "mode" -> "模式"
        "scope" -> "范围"
        "source" -> "来源"
        "target" -> "目标"
        "u" -> "坐标"
        "v" -> "坐标"
        "x" -> "坐标"
        "y" -> "坐标"
        "u / v or point" -> "位置"
        "x and y" -> "坐标"
        "centerUv or centerMm" -> "中心位置"
        "direction" -> "方向"
        "target step" -> "目标步骤"
        "gesture" -> "手势"
        "result" -> "结果"
        "nonce" -> "校验码"
        "linked" -> "绑定"
        "locked" -> "锁定"
        "handle" -> "控制点"
        "key" -> "参数"
        "value" -> "取值"
        "amount" -> "取值"
        "key and value" -> "参数和取值"
        "key and mm" -> "参数和取值"
        "type" -> "请求"
        "tier" -> "档位"
        "planned component id" -> "部件"
        "componentId" -> "部件"
        "apiBaseUrl" -> "服务地址"
        "hex" -> "颜色"
        "tool" -> "工具"
        "variant" -> "样式"
        "run" -> "运行方式"
        "action" -> "操作"
        "name" -> "名称"
        "inReplyTo", "requestId" -> "请求"
        else -> "必填参数"
    }

    // Issue codes; an unknown code falls back to its prefix before the first
    // '.', and to null when that is unknown too.
    fun issueCode(code: String): String? = when (code) {
        "schema.version" -> "版本不支持"
        "move.not-surface" -> "只能移到表面"
        "replace.constraint" -> "约束冲突"
        "host.missing" -> "宿主部件不见了"
        "bounds.degenerate" -> "尺寸为零"
        "target.missing" -> "找不到目标"
        "variant.unknown" -> "没有这种样式"
        "dependency.cycle" -> "依赖循环"
        "source-type.unknown" -> "来源类型未知"
        "lod.missing" -> "缺少 LOD"
        "plan.invalid" -> "操作无效"
        "scope.unavailable" -> "此范围不可用"
        "profile.unknown-value" -> "模式无效"
        "id.format" -> "标识格式不对"
        "feature.ownership" -> "部件归属冲突"
        "hardware-set.no-slot" -> "没有五金槽位"
        "component.missing" -> "找不到这个部件"
        "bridge.event.failed" -> "事件失败"
        "follow.no-style-group" -> "这个部件不跟随风格组"
        "replace.candidate" -> "替换项不兼容"
        "anchor.none" -> "没有可用锚点"
        "anchor.role" -> "锚点角色不对"
        "lod.not-decreasing" -> "LOD 未递减"
        "texture.size" -> "贴图尺寸过大"
        "scope.unknown" -> "未知范围"
        "anchor.outside-bounds" -> "锚点超出边界"
        "feature.unknown" -> "找不到这个功能"
        "feature.template-only" -> "模板功能不能单独删"
        "id.project" -> "项目标识无效"
        "delete.referenced" -> "仍被其他部件引用"
        "attach.conflict" -> "连接冲突"
        "preset.none" -> "没有预设"
        "color.finish-only" -> "五金颜色是表面处理选项"
        "dependent" -> "存在依赖"
        "material.unknown" -> "找不到这种材料"
        "placement.off-surface" -> "不在表面上"
        "schema.incompatible" -> "数据版本不兼容"
        "attach.self" -> "部件不能连自己"
        "placement.safe-area" -> "超出安全区"
        "budget.triangles" -> "超出三角面预算"
        "replace.variant" -> "没有这种样式"
        "artwork.svg-size" -> "SVG 需要尺寸"
        "attachment.self" -> "部件不能连自己"
        "detach.missing" -> "找不到连接位置"
        "parameter.range" -> "超出范围"
        "mode.view-only" -> "当前模式不能修改"
        "manufacturing.provenance" -> "工艺来源不明"
        "delete.feature-root" -> "功能根部件不能删"
        "texture.color-space" -> "贴图色彩空间不对"
        "lod.manifest-mismatch" -> "LOD 清单不一致"
        "bounds.mismatch" -> "边界不一致"
        "profile.missing" -> "缺少模式"
        "command.invalid" -> "指令无效"
        "preset.group" -> "属于成套预设"
        "incompatible" -> "不兼容"
        "revision.range" -> "版本范围无效"
        "attach.definition" -> "部件定义不支持这个连接"
        "detach.structural" -> "结构连接不能拆"
        "style-group.unknown" -> "找不到风格组"
        "commit.nothing" -> "没有待确认的修改"
        "pivot.no-mount" -> "没有安装点"
        "definition.unknown" -> "找不到定义"
        "scale.missing" -> "缺少缩放"
        "preset.choice" -> "预设选择无效"
        "artwork.svg-external" -> "SVG 不能引用外部资源"
        "delete.resolution" -> "删除方式无效"
        "feature.missing" -> "找不到这个功能"
        "slot.material-class" -> "槽位材料类别不对"
        "replace.missing" -> "找不到这个部件"
        "recommended.unknown" -> "找不到推荐项"
        "attach.occupied" -> "锚点已被占用"
        "component.parameter" -> "参数无效"
        "material.data-estimated" -> "材料数据为估算"
        "definition.kind" -> "定义类型不对"
        "replace.target" -> "找不到这个部件"
        "hardware-set.unknown" -> "找不到这套五金"
        "slot.duplicate" -> "槽位重复"
        "artwork.format" -> "不支持的格式"
        "bridge.request.failed" -> "请求失败"
        "replace.same" -> "已经是这个部件"
        "anchor.transform" -> "锚点变换无效"
        "preset.unknown" -> "找不到预设"
        "preset.status" -> "预设状态不对"
        "anchor.duplicate" -> "锚点重复"
        "artwork.source" -> "来源无效"
        "artwork.hash" -> "文件指纹不对"
        "budget.materials" -> "超出材料预算"
        "edit.unknown" -> "找不到编辑对象"
        "artwork.too-large" -> "文件太大"
        "attach.missing" -> "找不到连接位置"
        "scale.invalid" -> "缩放无效"
        "choice.unknown" -> "选择无效"
        "move.not-anchor" -> "只能移到锚点"
        "attach.cycle" -> "会形成循环连接"
        "replace.nothing" -> "没有可替换的部件"
        "delete.required" -> "这是结构必需件"
        "constraint.target" -> "约束目标无效"
        "selection.unknown" -> "找不到这个部件"
        "constraint.targets" -> "约束目标无效"
        "slot.missing" -> "没有槽位"
        "pivot.mount-not-origin" -> "轴心不在安装点"
        "hash.mismatch" -> "校验不一致"
        "component.slot" -> "没有这个槽位"
        "bounds.oversize" -> "超出尺寸"
        "constraint.strength" -> "约束强度无效"
        "replace.definition" -> "部件定义不支持"
        "placement.surface" -> "表面不支持"
        "shader.unsupported" -> "着色器不支持"
        "preset.managed" -> "预设托管中"
        "texture.format" -> "贴图格式不支持"
        "detach.already" -> "已经拆开了"
        "region.missing" -> "找不到这个区域"
        "anchor.missing" -> "找不到连接位置"
        "feature.parent" -> "父级不允许"
        "command.unknown" -> "未知的指令"
        "parameter.unknown" -> "找不到参数"
        "parameter.option" -> "取值无效"
        "delete.hosting" -> "上面还挂着别的部件"
        "variant.none" -> "没有样式"
        "material.incompatible" -> "材料不兼容"
        "dependency.missing" -> "依赖缺失"
        "family.unknown" -> "找不到系列"
        "color.invalid" -> "颜色应为 #RRGGBB"
        "artwork.svg-script" -> "SVG 不能包含脚本"
        "plan.noop" -> "这次操作没有实际修改"
        "component.socket" -> "装不下"
        "artwork.pixel-size" -> "位图需要像素宽高"
        "feature.required-by" -> "还有功能依赖它"
        "id.duplicate" -> "标识重复"
        "material.data-incomplete" -> "材料数据不完整"
        else -> when (code.split(".").firstOrNull() ?: code) {
            "texture" -> "材料受限"
            "anchor" -> "连接受限"
            "assets" -> "数据无效"
            "attach" -> "连接受限"
            "component" -> "部件受限"
            "style-group" -> "预设受限"
            "bounds" -> "尺寸受限"
            "detach" -> "连接受限"
            "follow" -> "预设受限"
            "definition" -> "部件受限"
            "preset" -> "预设受限"
            "feature" -> "部件受限"
            "region" -> "位置受限"
            "schema" -> "数据无效"
            "target" -> "位置受限"
            "artwork" -> "图案受限"
            "extension" -> "数据无效"
            "constraint" -> "连接受限"
            "id" -> "数据无效"
            "lod" -> "数据无效"
            "host" -> "位置受限"
            "link" -> "连接受限"
            "move" -> "位置受限"
            "slot" -> "材料受限"
            "color" -> "材料受限"
            "scale" -> "尺寸受限"
            "manifest" -> "数据无效"
            "variant" -> "材料受限"
            "material" -> "材料受限"
            "hardware-set" -> "预设受限"
            "placement" -> "位置受限"
            "geometry" -> "尺寸受限"
            "parameter" -> "尺寸受限"
            "profile", "mode", "scope" -> "当前模式不允许"
            else -> null
        }
    }

    // Findings: known codes have fixed text, geometry codes go through
    // shapeIssue, anything else through error(message).
    fun finding(code: String, message: String): String {
        // Listed finding codes map to fixed text, and the message is ignored for them.
        return when (code) {
            "bom.quantities-estimated" -> "用量为估算"
            "preflight.hardware-too-narrow" -> "五金内径小于带宽。到「部件」换成更大的五金，或改带宽"
            "preflight.hardware-loose" -> "五金与带宽不匹配，会松动"
            "operation.component-not-installed" -> "部件在设计里但没有安装工序"
            "construction.seam-needs-ease" -> "缝线需要归拔处理"
            "bom.hardware-finish-unknown" -> "五金缺少表面处理"
            "pattern.artwork-placement-conflict" -> "Logo 位置与口袋等部件冲突"
            "construction.seam-allowance-unequal" -> "缝份宽度不一致"
            "pattern.self-intersecting" -> "轮廓自相交"
            "preflight.construction-metadata-missing" -> "部分部件还没有工艺数据。到「部件」补全，或换官方模板再开始"
            "bom.piece-wider-than-roll" -> "裁片比材料幅宽更宽"
            "bom.purchase-unit-unsupported" -> "采购单位暂不支持换算"
            "pattern.degenerate-outline" -> "裁片轮廓无效"
            "bom.purchase-size-unknown" -> "采购规格未知"
            "process.edge-paint-unsupported" -> "不支持油边工艺"
            "process.material-unassigned" -> "部件未指定材料"
            "pattern.values-estimated" -> "工艺参数为估算值"
            "bom.thread-unspecified" -> "缝线未指定"
            "operation.checkpoint-empty" -> "检查点没有检查项"
            "bom.material-unresolved" -> "部分裁片没有对应材料"
            "pattern.assemble-tiles" -> "拼图排版失败"
            "pattern.handle-path-missing" -> "提手路径缺失"
            "pattern.artwork-unresolved" -> "图案位置未解析"
            "operation.piece-cut-twice" -> "裁片被重复裁剪"
            "process.material-data-incomplete" -> "材料数据不完整"
            "construction.seam-length-mismatch" -> "缝线两边长度不一致"
            "bom.roll-width-unknown" -> "材料幅宽未知，只能给出面积"
            "operation.seam-sewn-twice" -> "缝边被重复缝合"
            "bom.material-data-incomplete" -> "材料资料不完整"
            "construction.zipper-longer-than-pocket" -> "拉链比所在口袋还长"
            "operation.piece-not-cut" -> "裁片没有裁剪工序"
            "operation.prerequisite-unresolved" -> "前置工序未完成"
            "preflight.construction-estimated" -> "工艺尺寸是估算，可以开始做"
            "pattern.grain-missing" -> "裁片缺少纹理方向"
            "pattern.print" -> "打印排版失败"
            "operation.seam-not-sewn" -> "缝边没有缝合工序"
            "pattern.cut-quantity" -> "裁片数量异常"
            "pattern.cut-inside-net" -> "裁片包含多余切口"
            "pattern.non-developable" -> "曲面无法展开成平面裁片"
            "preflight.tool-missing" -> "缺少必需工具。先备齐工具再开始"
            "operation.cycle" -> "工序存在循环依赖"
            "process.stack-too-thick" -> "叠层过厚，无法缝纫"
            "pattern.seam-allowance-missing" -> "裁片缺少缝份"
            "operation.artwork-not-applied" -> "图案没有对应的施工步骤"
            "bom.zipper-length-unknown" -> "拉链长度未知"
            "construction.seam-unpaired" -> "有未配对的缝边"
            "pattern.verify-scale" -> "需要校验打印比例"
            "operation.prerequisite-missing" -> "缺少前置工序"
            "pattern.artwork-unplaced" -> "图案无法放置"
            "pattern.artwork-piece-missing" -> "图案所在裁片缺失"
            "construction.placement-outside-panel" -> "部件放不下这个轮廓"
            else -> {
                // This return leaves finding() itself. Every unlisted code that is not a geometry
                // code is therefore shown as error(message), and the code plays no further part.
                if (!code.startsWith(prefix = "geometry.", ignoreCase = false)) return error(message)
                // geometry.<issue>: "<parameter> = <value>" names the
                // offending dimension.
                val key = message.substringBefore(" = ").takeIf { message.contains(" = ") }
                // key is the text before " = ", or null when there is none. For the code
                // "geometry.parameter.corner-radius.too-large" and the message "cornerRadius = 80
                // …", shapeIssue() gets "parameter.corner-radius.too-large" and "cornerRadius" and
                // returns "圆角半径超出可做的圆角". An unrecognised geometry code shows the raw message, not
                // error(message).
                shapeIssue(code.drop("geometry.".length), key) ?: message
            }
        }
    }

    // Geometry issue codes, optionally about `parameter`.
    fun shapeIssue(code: String, parameter: String?): String? {
        // A null parameter becomes an empty key, which shapeParameter() returns as given. Texts
        // that carry the label then begin directly with the Chinese predicate.
        val label = shapeParameter(parameter.orEmpty())
        val key = when {
            // Codes may come with or without a "parameter." prefix, and both forms hit the same
            // entries.
            code.startsWith(prefix = "parameter.", ignoreCase = false) -> code.drop("parameter.".length)
            else -> code
        }
        // Unlisted codes give null so the caller can fall back to its own text. The taper,
        // gusset-taper, collapse and self-intersection texts never use the label.
        return when (key) {
            "top-corner-radius.too-large", "corner-radius.too-large" ->
                "${label}超出可做的圆角"
            "side-curve.too-large", "bottom-curve.too-large", "top-curve.too-large" ->
                "${label}弧度过大"
            "clamped-to-recommended" -> "${label}已限制在建议范围"
            "taper.impossible" -> "侧边倾斜过大，无法制作"
            "gusset-taper.impossible" -> "侧片倾斜过大，无法制作"
            "panel.collapse" -> "包身过窄，无法制作"
            "surface.self-intersection" -> "轮廓交叉，无法制作"
            "non-positive-dimension", "dimension.non-positive" -> "${label}必须大于 0"
            "out-of-absolute-range" -> "${label}超出可制作范围"
            "outside-recommended-range" -> "${label}超出建议范围"
            "taper.steep" -> "侧边倾斜较大"
            "gusset-taper.steep" -> "侧片倾斜较大"
            else -> null
        }
    }

    // Geometry parameter keys; unknown keys are returned as is.
    fun shapeParameter(key: String): String = when (key) {
        "height" -> "高"
        "width" -> "宽"
        "depth" -> "厚"
        "bottomWidth" -> "下宽"
        "openingWidth" -> "开口宽"
        "topWidth" -> "上宽"
        "topDepth" -> "顶部厚度"
        "topCornerRadius" -> "顶部圆角"
        "topCurve" -> "顶部轮廓"
        "topTaper" -> "收口"
        "cornerRadius" -> "圆角半径"
        "cornerRoundness" -> "圆角"
        "sideTaper" -> "侧边收分"
        "sectionRoundness" -> "截面圆度"
        "sideCurve" -> "侧边轮廓"
        "handleDrop" -> "提手垂距"
        "bottomCurve" -> "底部轮廓"
        else -> key
    }

    // Capability profile names.
    fun profileName(profile: String): String = when (profile) {
        "beginner" -> "入门"
        "advanced" -> "进阶"
        "professional" -> "专业"
        else -> profile
    }

    /**
     * Below 0x80 means a 7-bit ASCII code. zh(), action() and error() use this test to tell
     * English from text already in another script.
     */
    private fun Char.isAscii(): Boolean = code < 0x80

    /**
     * Only the first character is title-cased, and only when it is lowercase. The rest of the
     * string is left as it is.
     */
    private fun String.capitalized(): String =
        replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }

    /**
     * Keys match case-sensitively, either as the whole input or as a run of space-separated words
     * inside zh(), which is why some options appear in both lowercase and title case. A key
     * containing '.' or '#' matches only as a whole word or phrase, because zh() splits on spaces
     * alone.
     */
    val phrases = mapOf(
        // Parts
        "Woven Fabric" to "织物", "Tote Body" to "包身", "Top Handle Set" to "手提带",
        "Lining" to "里布", "Full Lining" to "整片里布",
        "Detachable Shoulder Strap" to "可拆肩带", "Front Zipper Pocket" to "前拉链袋",
        "Front Logo" to "正面 Logo", "D-Ring Mount Pair" to "D 环挂耳",
        "Backpack Straps" to "双肩背带", "Bag Body" to "包体",
        "Front Panel" to "前片", "Back Panel" to "后片", "Gusset" to "侧片", "Bottom" to "底片",
        "Handle" to "提手", "Front Handle" to "前提手", "Back Handle" to "后提手",
        "Shoulder Strap" to "肩带", "Strap" to "肩带", "Backpack Strap" to "背带",
        "Left Backpack Strap" to "左背带", "Right Backpack Strap" to "右背带", "Grab Handle" to "提把",
        "Strap Body" to "肩带带身", "Keeper Loop" to "带圈",
        "Attachment Tab" to "挂耳", "Tab Reinforcement" to "挂耳加固",
        "D-Ring" to "D 环", "D-Rings" to "D 环", "Side D-Rings" to "侧边 D 环",
        "Swivel Hook" to "旋转钩", "Adjuster" to "调节扣", "Pocket" to "口袋",
        "Front Pocket" to "前口袋", "Pocket Bag" to "口袋布",
        "Pocket Opening Interlining" to "袋口衬", "Pocket Topstitch" to "口袋明线",
        "Pocket Zipper" to "口袋拉链", "Zipper" to "拉链", "Zipper Path" to "拉链走线",
        "Tape" to "拉链布带", "Tape Left" to "左拉链布带", "Tape Right" to "右拉链布带",
        "Coil" to "拉链牙", "Slider" to "拉头", "Puller" to "拉片",
        "Top Stop" to "上止", "Bottom Stop" to "下止",
        "Strap Edge Stitch" to "肩带边线", "Stitch Line" to "缝线",
        "Reinforcement" to "加固", "Left" to "左", "Right" to "右",
        // Material slots
        "Exterior Main" to "外壳主料", "Main Hardware" to "主五金", "Secondary Hardware" to "副五金",
        "Body" to "包身", "Body Accent" to "包身辅色", "Stitch" to "缝线", "Edge Paint" to "油边",
        // Colours and finishes
        "Black" to "黑色", "Burgundy" to "酒红色", "Light Beige" to "浅米色", "Charcoal" to "炭灰色",
        "Cream" to "米白色", "Caramel" to "焦糖", "Olive" to "橄榄", "Cognac" to "干邑",
        "Navy" to "藏青", "Mustard" to "芥末", "White" to "白色", "Champagne Gold" to "香槟金",
        "Polished Silver" to "亮银", "Brushed Silver" to "拉丝银",
        // Materials
        "Pebbled Leather" to "荔枝纹皮", "Smooth Leather" to "光面皮", "Lining Fabric" to "里布",
        "Plated Zinc Alloy" to "电镀锌合金", "Nylon Coil" to "尼龙拉链牙",
        "Polyester Zipper Tape" to "涤纶拉链布带", "Zipper Tape" to "拉链布带",
        "Bonded Nylon Thread" to "邦迪线", "All-purpose Polyester Thread" to "涤纶线",
        "Nylon Coil chain" to "尼龙拉链（码装）",
        "Leather" to "皮革", "Fabric" to "布料", "Synthetic" to "合成材料", "Metal" to "金属",
        "Thread" to "线",
        "Golden Tote Classic" to "Golden Tote 经典", "Burgundy & Silver" to "酒红配银",
        "Natural" to "原色", "Polished Gold" to "亮金", "Gunmetal" to "枪色", "Black Metal" to "黑镍",
        "Vegetable Tanned Leather" to "植鞣革", "Waxed Leather" to "油蜡皮",
        "Crazy Horse" to "疯马皮", "Nappa" to "纳帕皮", "Saffiano" to "十字纹皮",
        "Suede" to "麂皮", "Canvas" to "帆布", "Nylon" to "尼龙",
        "Cordura-style Woven Nylon" to "考杜拉尼龙",
        "Oxford" to "牛津布", "Denim" to "牛仔布", "Twill" to "斜纹布", "Mesh" to "网布",
        "Fusible Interfacing" to "热熔衬",
        // Shape and feature options
        "rounded" to "圆形", "squared" to "方形", "standard" to "标准",
        "flap" to "翻盖", "Flap" to "翻盖", "drawstring" to "抽绳", "Drawstring" to "抽绳",
        "top-zipper" to "顶部拉链", "Top Zipper" to "顶部拉链", "D Ring" to "D 环",
        "Exposed Coil" to "明装拉链牙",
        "Standard Leather" to "标准皮带", "Narrow Leather" to "窄皮带",
        "Nylon Coil #5" to "5 号尼龙拉链", "Exposed Coil #5" to "5 号明装拉链",
        "zipper.nylon-coil-5" to "5 号尼龙拉链", "zipper.nylon-coil-5-exposed" to "5 号明装拉链",
        "strap.standard-leather" to "标准皮带", "strap.narrow-leather" to "窄皮带",
        "pocket.phone" to "手机袋", "pocket.card" to "卡袋",
        // Areas and sides
        "Logo area" to "Logo 区", "Logo Area" to "Logo 区", "Front" to "正面", "Back" to "背面",
        "Pocket area" to "口袋区", "Base reinforcement" to "底部加固",
        "Hardware area" to "五金区", "Seam allowance" to "缝份", "Strap ends" to "肩带端头",
        "Top fold" to "顶部折边", "Left Side" to "左侧", "Right Side" to "右侧",
        "front" to "正面", "back" to "背面", "left" to "左", "right" to "右",
        "Artwork" to "图案", "Artwork layer" to "图案层",
        // Default and template names
        "Untitled Bag" to "未命名手提包", "Golden Tote — Basic" to "Golden Tote — 基础款",
        "Golden Tote — Professional Override" to "Golden Tote — 专业覆盖",
        "Golden Tote — Shoulder Strap" to "Golden Tote — 肩带",
        "Golden Tote — Zipper Pocket" to "Golden Tote — 拉链袋",
        "Lining Body" to "里布本体", "Front Logo Decal" to "正面 Logo 贴花",
        "D-Ring Tab" to "D 环挂耳", "Tab Reinforcement Patch" to "挂耳加固片",
        "Zipper Stop" to "拉链止件", "Zipper Tape Pair" to "拉链布带对",
        // Design commands
        "Add / Replace Zipper" to "添加 / 替换拉链",
        "Auto-add D-Rings" to "自动添加 D 环",
        "Change Hardware Style" to "更换五金样式",
        "Change Pocket Size" to "修改口袋尺寸",
        "Edit Internal Pocket" to "编辑内袋",
        "Drag Pocket" to "拖出口袋",
        "Validate Safe Area" to "校验安全区",
        "Save / Reopen" to "保存 / 重新打开",
        "Load Basic Tote" to "载入基础手提包",
        "Switch Presentation Mode" to "切换展示模式",
        "Enter Interior View" to "进入内里视角",
        "Exploded View" to "爆炸视图",
        "Undo / Redo" to "撤销 / 重做",
        // Studio presets
        "Neutral Studio" to "中性影棚",
        "Clean White" to "纯白",
        "Luxury Dark" to "暗调质感",
        "Interior Clean" to "内里",
        "Exploded Technical" to "爆炸结构",
    )

    /**
     * These codes are read from the text before the first ':' of an error. error() prefers a
     * translated detail and falls back to these names only when the detail does not translate.
     */
    private val envelopeErrorCodes = mapOf(
        "unsupported_version" to "请更新 App",
        "invalid_envelope" to "消息格式不对",
        "unknown_type" to "引擎不支持这个操作",
        "invalid_payload" to "指令格式不对",
        "handler_failed" to "操作失败，请重试",
        "timeout" to "请求超时",
        "cancelled" to "操作已取消",
    )

    /**
     * These codes are also read from before the first ':'. A hit replaces the whole message, and
     * the detail after the colon is not shown.
     */
    private val domainErrorCodes = mapOf(
        "project.missing" to "项目不存在或已被删除",
        "template-missing" to "找不到这个包型",
        "template-read-only" to "官方包型不能修改",
        "shape.commit-failed" to "版型修改失败",
        "write-failed" to "保存失败",
        "sync.project-missing" to "云端项目不存在",
        "sync.document-invalid" to "云端数据无法读取",
        "sync.schema-newer" to "请先更新 App 再同步这个项目",
        "sync.save-failed" to "同步保存失败",
        "content.not-installed" to "内容未安装",
        "content.invalid" to "内容清单无效",
        "content.digest-mismatch" to "内容校验不一致",
        "content.version-conflict" to "内容版本冲突",
    )

    // Engine errors, often "<code>: <detail>". Text that is not pure ASCII is
    // returned as is.
    fun error(raw: String): String {
        // Empty text, or text with any non-ASCII character, is returned as already displayable.
        // This also stops the recursion when an inner call receives Chinese.
        if (raw.isEmpty() || raw.any { !it.isAscii() }) return raw
        if (raw.startsWith("validation failed:")) {
            // The first "error <code>: <detail>" line stands for the report.
            for (line in raw.split("\n")) {
                // The code is made of word characters, dots and hyphens. Any number of bracketed
                // tags may follow before ": ", and they are skipped.
                val match = Regex("""^error ([\w.\-]+)(?: \[[^\]]*\])*: (.+)$""").find(line)
                    ?: continue
                // The detail goes through the full error() chain, so a nested coded or patterned
                // message is handled too.
                val detail = error(match.groupValues[2])
                if (detail != match.groupValues[2]) return detail
                val named = issueCode(match.groupValues[1])
                if (named != null) return named
                // A translated detail wins first, then the code's name from issueCode(), and
                // otherwise the untranslated detail rather than the whole report. If no line fits,
                // the report is handled below like any other message.
                return detail
            }
        }
        // Only the first colon counts, and a colon at index 0 does not qualify. The prefix can be
        // any text, spaces included.
        val colon = raw.indexOf(':')
        if (colon > 0) {
            val code = raw.substring(0, colon)
            // Domain codes win outright, so "project.missing: x" gives "项目不存在或已被删除". For envelope
            // and issue codes, a detail that translates is shown instead of the code's name:
            // "timeout: bridge.ready not received" gives "引擎响应超时" from the detail.
            domainErrorCodes[code]?.let { return it }
            (envelopeErrorCodes[code] ?: issueCode(code))?.let { name ->
                return error(raw.substring(colon + 1).trim()).takeIf { it != raw.substring(colon + 1).trim() } ?: name
            }
        }
        // Fixed sentences come before the patterns, so "unknown stage" gives "找不到这个阶段" here
        // instead of the "未知的步骤" the general unknown rule would build.
        sentence(raw).takeIf { it != raw }?.let { return it }
        // A bare issue code, or any text whose part before the first '.' is a known prefix, gets
        // that label here before any pattern is tried.
        issueCode(raw)?.let { return it }
        // Messages containing "; " are tried part by part before the whole-message patterns.
        joinedError(raw)?.let { return it }
        interpolated(raw)?.let { return it }
        // Nothing matched, so the English is shown as it was received.
        return raw
    }

    // Messages joined by "; " — translated part by part when any part translates.
    private fun joinedError(raw: String): String? {
        // Without the separator there is nothing to split, and the caller moves on to
        // interpolated().
        if ("; " !in raw) return null
        // Set by any part whose text changes; it decides whether the split result is used at all.
        var changed = false
        // error() calls joinedError() before interpolated(). A message with "; " that also fits a
        // whole-message pattern below is split here first, except the style-default fallback
        // notice, and that pattern is reached only when no single part translates. Parts never
        // contain "; ", so the recursion into error() stops after one level.
        if (raw.endsWith("; its material will fall back to the style default")) return null
        // Each part runs through the full error() chain, and parts that do not translate stay
        // English in the joined result.
        val parts = raw.split("; ").map { part ->
            error(part).also { if (it != part) changed = true }
        }
        // The parts are rejoined with a full-width semicolon only when at least one changed. "Too
        // close to a seam; On the top fold line" gives "离缝线太近；在顶部折线上".
        return if (changed) parts.joinToString("；") else null
    }

    // Messages whose shape is fixed but whose subject is engine data.
    private fun interpolated(raw: String): String? {
        // Patterns run top to bottom and the first match returns, so narrower shapes must stay
        // above broader ones. Here "no lining on this bag" passes "lining" to bagPart(), which
        // gives "这只包没有里布".
        Regex("""^no (.+) on this bag$""").find(raw)?.let {
            return "这只包没有${bagPart(it.groupValues[1])}"
        }
        // The reason after the colon goes back through error().
        Regex("""^no room here: (.+)$""").find(raw)?.let {
            return "这里没有足够空间：${error(it.groupValues[1])}"
        }
        // The bracketed reason is shown untranslated inside full-width parentheses.
        Regex("""^cannot place here \((.+)\)$""").find(raw)?.let {
            return "这里放不下（${it.groupValues[1]}）"
        }
        Regex("""^artwork is ([a-z-]+)(?:: (.+))?$""").find(raw)?.let {
            // The status must be lowercase letters and hyphens. An unrecognised status returns
            // null from interpolated() itself and skips every later pattern, so error() shows the
            // raw text.
            val label = artworkStatus(it.groupValues[1]) ?: return null
            val detail = it.groupValues.getOrNull(2).orEmpty()
            // An absent detail group reads as empty and yields only the status label, so "artwork
            // is stale" gives "图案已过期". A detail is appended after a full-width colon once error()
            // has translated it.
            return if (detail.isEmpty()) label else "$label：${error(detail)}"
        }
        // Every message of this shape gets one fixed text, and the mode name is not shown.
        Regex("""^(.+) mode does not edit the bag$""").find(raw)?.let {
            return "当前模式不能修改包"
        }
        // Longer prefixes come first: "no feature definition " before "no feature ", "no component
        // definition " before "no component ", "no style preset applied" before "no style preset
        // ", and "no artwork treatment " before "no artwork ".
        if (raw.startsWith("no feature definition ")) return "找不到这个功能"
        if (raw.startsWith("no component definition ")) return "找不到部件定义"
        if (raw.startsWith("no feature or component ") || raw.startsWith("no component ")) return "找不到这个部件"
        if (raw.startsWith("no feature ")) return "找不到这个功能"
        // "unknown material …" is caught here, ahead of the general unknown handling further down.
        if (raw.startsWith("no material ") || raw.startsWith("unknown material ")) return "找不到这种材料"
        if (raw.startsWith("no hardware set ")) return "找不到这套五金"
        if (raw.startsWith("no style group ")) return "找不到风格组"
        if (raw.startsWith("no style preset applied")) return "没有应用中的预设"
        if (raw.startsWith("no style preset ")) return "找不到风格预设"
        if (raw.startsWith("no artwork treatment ")) return "找不到这条装饰"
        if (raw.startsWith("no imported artwork ") || raw.startsWith("no artwork ")) return "找不到这张图"
        if (raw.startsWith("no part ")) return "找不到部件"
        if (raw.startsWith("nothing with id ")) return "找不到这个部件"
        if (raw.startsWith("unknown region ")) return "找不到这个区域"
        // The bare sentence "no editable surface" is settled earlier by sentence(). Only the form
        // that names a place reaches this check.
        if (raw.startsWith("no editable surface in ")) return "当前状态没有可编辑的表面"
        if (raw.startsWith("no active ") && raw.endsWith(" drag")) return "没有进行中的拖动"
        if (raw.startsWith("part has no ") && raw.endsWith(" surface")) return "这个部件没有可放图的面"
        // The region key is dropped, and every such message shares one text.
        Regex("""^region .+ did not resolve$""").find(raw)?.let { return "区域已失效" }
        // This rule and the "material does not fit" prefix sit above the generic "<a> does not fit
        // <b>" rule, which would otherwise claim them.
        Regex("""^mounting .+ does not fit .+$""").find(raw)?.let { return "安装方式不匹配" }
        if (raw.startsWith("material does not fit")) return "这种材料不适合这个部位"
        // "does not allow child" must come before the broader "does not allow" pattern, which also
        // matches it.
        Regex("""^(.+) does not allow child (.+)$""").find(raw)?.let {
            return "不允许添加这个子部件"
        }
        Regex("""^(.+) does not allow (.+)$""").find(raw)?.let { return "这个区域不接受这种图" }
        // Only the subject is translated, and a subject that fails stays English in front of the
        // Chinese.
        Regex("""^(.+) does not fit (.+)$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}不适合这个部位"
        }
        Regex("""^(.+) does not take (.+)$""").find(raw)?.let { return "这个部件不接受这种材料" }
        // This needs the ", not " form. Other " accepts " wording can reach the catch-all near the
        // end.
        Regex("""^(.+) accepts (.+), not (.+)$""").find(raw)?.let {
            val part = zh(it.groupValues[1]).let { n -> if (n == it.groupValues[1]) "这个部件" else n }
            // "Strap accepts leather, not metal" gives "肩带只接受皮革，不能用金属". An untranslated subject
            // becomes "这个部件" so that English is not mixed in.
            return "${part}只接受${materialClasses(it.groupValues[2])}，不能用${materialClasses(it.groupValues[3])}"
        }
        // The slot name after "material slot" is not shown.
        Regex("""^(.+) has no material slot .+$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}没有这个材料槽位"
        }
        Regex("""^(.+) has no hardware slot$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}没有五金槽位"
        }
        // This fallback notice must stay above the plain "has no slot" pattern. joinedError()
        // refuses to split it, so the message reaches this line whole.
        Regex("""^(.+) has no slot for (.+); its material will fall back to the style default$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}没有这个槽位，材料将回落到默认"
        }
        Regex("""^(.+) has no slot (.+)$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}没有这个槽位"
        }
        // Both the host and the part that does not fit go through zh().
        Regex("""^(.+) has no socket for (.+)$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}装不下${zh(it.groupValues[2])}"
        }
        Regex("""^(.+) is not made for .+$""").find(raw)?.let { return "不适合这个部位" }
        Regex("""^(.+) is not used on .+ parts$""").find(raw)?.let { return "不能用在这类部件上" }
        // The key is shown through shapeParameter() inside 「」, so an unknown key appears as given.
        Regex("""^(.+) has no parameter (.+)$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}没有参数「${shapeParameter(it.groupValues[2])}」"
        }
        Regex("""^(.+) has no preset (.+)$""").find(raw)?.let { return "没有这个预设" }
        Regex("""^(.+) has no variant (.+)$""").find(raw)?.let { return "没有这种样式" }
        // The anchor name is shown untranslated inside corner brackets.
        Regex("""^(.+) has no anchor '([^']+)'$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}没有锚点「${it.groupValues[2]}」"
        }
        // The pattern above cannot take this form because it needs the quote right after "anchor
        // ".
        Regex("""^(.+) has no anchor matching '([^']+)'$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}没有匹配的锚点"
        }
        // The greedy subject runs up to the last '.' that is followed by letters, and the letters
        // after the dot are dropped. "Strap.end does not accept D-Ring" gives "肩带不能接D 环".
        Regex("""^(.+)\.([A-Za-z]+) does not accept (.+)$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}不能接${zh(it.groupValues[3])}"
        }
        // This works like the pattern above: the subject before the dotted suffix and the host
        // after "on" are translated, and the suffix is dropped.
        Regex("""^(.+)\.([A-Za-z]+) cannot mount on (.+)$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}装不到${zh(it.groupValues[3])}上"
        }
        Regex("""^size class (.+) meets (.+)$""").find(raw)?.let { return "尺寸规格不匹配" }
        // Both bracketed parts are dropped, and only the two names are translated.
        Regex("""^(.+) \((.+)\) cannot replace (.+) \((.+)\)$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}不能替换${zh(it.groupValues[3])}"
        }
        Regex("""^geometry class (.+) differs from (.+)$""").find(raw)?.let { return "几何规格不一致" }
        Regex("""^(.+) is rated (.+), the current part carries (.+)$""").find(raw)?.let {
            return "承重等级不够"
        }
        Regex("""^(.+) cannot sit on .+$""").find(raw)?.let { return "不能放在这里" }
        // This and the following verb patterns are broad. They see only messages that no earlier
        // pattern claimed.
        Regex("""^(.+) is used by (.+)$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}还被${zh(it.groupValues[2])}用着"
        }
        // Only the required part is named, and what requires it is dropped.
        Regex("""^(.+) is required by (.+)$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}是必需部件，不能删除"
        }
        // The host comes first in the text, and whatever still hangs on it is translated after
        // "上还挂着".
        Regex("""^(.+) holds (.+)$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}上还挂着${zh(it.groupValues[2])}"
        }
        // This "; " message reaches here whole only when joinedError() translated none of its
        // parts.
        if (raw.endsWith(" itself; remove the feature instead")) return "请先删除整个功能"
        // This form must come before the plain "needs … first" pattern below, which would also
        // match it and take "X; remove it" as the needed part. Here the subject and the needed
        // part swap places in the Chinese.
        Regex("""^(.+) needs (.+); remove it first$""").find(raw)?.let {
            return "${zh(it.groupValues[2])}还被${zh(it.groupValues[1])}用着"
        }
        Regex("""^(.+) needs (.+) first$""").find(raw)?.let {
            return "需要先添加${zh(it.groupValues[2])}"
        }
        Regex("""^(.+) is already on the bag$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}已经在包上"
        }
        // There is no end anchor, so any text after "comes from the base template" is ignored.
        Regex("""^(.+) comes from the base template""").find(raw)?.let {
            return "${zh(it.groupValues[1])}来自基础模板，不能单独移除"
        }
        Regex("""^(.+) already hangs on (.+)$""").find(raw)?.let { return "会形成循环连接" }
        Regex("""^(.+) is already attached; detach it first$""").find(raw)?.let {
            return "这个锚点已被占用，先拆开"
        }
        // The non-greedy middle and the optional bracket group let a trailing " (…)" match, and
        // the text is fixed either way.
        Regex("""^(.+) already is (.+?)( \(.+\))?$""").find(raw)?.let { return "已经是这个部件" }
        Regex("""^(.+) has no style group to follow$""").find(raw)?.let {
            return "这个部件没有可跟随的风格组"
        }
        Regex("""^(.+) is kept but (.+) does not support it$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}会保留，但这种材料不支持它"
        }
        Regex("""^constraint anchor (.+) has no counterpart on (.+)$""").find(raw)?.let {
            return "约束锚点没有对应位置"
        }
        Regex("""^not a component command: (.+)$""").find(raw)?.let { return "不是部件指令" }
        Regex("""^(.+) construction values are estimated, not verified$""").find(raw)?.let {
            val label = zh(it.groupValues[1])
            // With an untranslated subject the sentence drops it instead of mixing English in.
            return if (label == it.groupValues[1]) "工艺尺寸是估算，可以开始做"
            else "${label}工艺尺寸是估算，可以开始做"
        }
        Regex("""^(.+) could not be planned$""").find(raw)?.let { return "无法完成这步操作" }
        Regex("""^(.+) does not support it$""").find(raw)?.let { return "材料不支持这个工艺" }
        // The numbers are copied through unchanged, and the margin (fourth group) is placed before
        // the remaining width (third group). With this pattern, "Front Logo is 120 mm wide; the
        // front leaves 100 mm inside a 15 mm margin" becomes "正面 Logo宽 120 mm，15 mm 边距内只剩 100 mm".
        Regex("""^(.+) is ([\d.]+) mm wide; the front leaves ([\d.]+) mm inside a ([\d.]+) mm margin$""").find(raw)?.let {
            return "${zh(it.groupValues[1])}宽 ${it.groupValues[2]} mm，${it.groupValues[4]} mm 边距内只剩 ${it.groupValues[3]} mm"
        }
        Regex("""^(.+) comes within ([\d.]+) mm of the side edge; the margin is ([\d.]+) mm$""").find(raw)?.let {
            // The distance and the required margin are copied as given, with the margin inside
            // full-width parentheses.
            return "${zh(it.groupValues[1])}离侧边缘只剩 ${it.groupValues[2]} mm（要求 ${it.groupValues[3]} mm）"
        }
        Regex("""^(.+) starts ([\d.]+) mm below the top edge; the margin is ([\d.]+) mm$""").find(raw)?.let {
            // This follows the same layout as the side-edge message, measured from the top edge.
            return "${zh(it.groupValues[1])}距上边缘只有 ${it.groupValues[2]} mm（要求 ${it.groupValues[3]} mm）"
        }
        Regex("""^(.+) runs ([\d.]+) mm past the bottom safe edge$""").find(raw)?.let {
            // Only the overrun distance is shown, and the subject goes through zh().
            return "${zh(it.groupValues[1])}超出底部安全边 ${it.groupValues[2]} mm"
        }
        // This and the following advice lines keep their number and unit and replace the English
        // wording around them.
        Regex("""^use a width of at most ([\d.]+) mm$""").find(raw)?.let {
            return "宽度最多 ${it.groupValues[1]} mm"
        }
        Regex("""^keep the center within ([\d.]+) mm of the centerline$""").find(raw)?.let {
            return "中线左右最多偏移 ${it.groupValues[1]} mm"
        }
        Regex("""^use a top offset of at least ([\d.]+) mm$""").find(raw)?.let {
            return "上边距至少 ${it.groupValues[1]} mm"
        }
        Regex("""^use a height of at most ([\d.]+) mm$""").find(raw)?.let {
            return "高度最多 ${it.groupValues[1]} mm"
        }
        Regex("""^parameter '(\w+)' = ([-\d.]+) (below min|above max) ([-\d.]+)$""").find(raw)?.let {
            val label = shapeParameter(it.groupValues[1]).let { n -> if (n == it.groupValues[1]) "参数" else n }
            val bound = if (it.groupValues[3] == "below min") "不能小于" else "不能大于"
            // "parameter 'topWidth' = 5 below min 10" gives "上宽不能小于 10". An unknown key reads as
            // "参数", and only the bound is shown, not the given value.
            return "$label$bound ${it.groupValues[4]}"
        }
        // "topWidth = 60 is outside 10–100" / "shape = beans is not one of …"
        Regex("""^(\w+) = ([-\d.]+) is outside ([-\d.]+)–([-\d.]+)$""").find(raw)?.let {
            // Both bounds must be plain numbers, separated by an en dash.
            val key = it.groupValues[1]
            val label = shapeParameter(key).let { n -> if (n == key) key else n }
            // Unknown keys keep their own name here, unlike the "参数" fallback above. "topWidth =
            // 60 is outside 10–100" gives "上宽超出范围（10–100）".
            return "${label}超出范围（${it.groupValues[3]}–${it.groupValues[4]}）"
        }
        Regex("""^(\w+) = (.+) is not one of (.+)$""").find(raw)?.let {
            val key = it.groupValues[1]
            val label = shapeParameter(key).let { n -> if (n == key) key else n }
            // Neither the given value nor the list of allowed choices is shown.
            return "${label}取值无效"
        }
        // Exact "unknown …" sentences and the "unknown material " and "unknown region " prefixes
        // were handled earlier. Any other single-line text that starts with "unknown " and has one
        // more character returns from this block, because unknownKindFuzzy() never returns
        // English.
        if (raw.startsWith("unknown ")) {
            // An unknown verb reads as an unknown action.
            Regex("""^unknown (\w+(?: \w+)?) verb '[^']*'$""").find(raw)?.let {
                // This covers verb messages with one or two words before "verb", and they all read
                // as an unknown action.
                return "未知的操作"
            }
            Regex("""^unknown (.+?) '(.+)'$""").find(raw)?.let {
                // The kind is the shortest text before the quoted name. "unknown preset view
                // 'hero'" gives unknownKindFuzzy("preset view") = "视角", so the result is "未知的视角".
                return "未知的${unknownKindFuzzy(it.groupValues[1])}"
            }
            Regex("""^unknown (.+)$""").find(raw)?.let { return "未知的${unknownKindFuzzy(it.groupValues[1])}" }
        }
        // "<arg> is required" / "<args> are required"
        Regex("""^(.+?) is required$""").find(raw)?.let { return "缺少${argName(it.groupValues[1])}" }
        // Because argName() always returns Chinese, every "… is required" or "… are required"
        // message translates. "projectId, name are required" gives "缺少项目和名称", and an unlisted
        // argument gives "缺少必填参数".
        Regex("""^(.+?) are required$""").find(raw)?.let { return "缺少${argName(it.groupValues[1])}" }
        Regex("""^'(.+)' is a (\w+) preset; select its view instead$""").find(raw)?.let {
            // The preset name is shown as given, and the preset kind is dropped.
            return "「${it.groupValues[1]}」属于成套预设，请直接选它的视角"
        }
        // There is no end anchor, so any reason after "is not available" is ignored.
        Regex("""^studio '(.+)' is not available""").find(raw)?.let { return "这个影棚不可用" }
        Regex("""^unsupported format (.+)$""").find(raw)?.let {
            return "不支持的格式，可用 PNG、JPEG、HEIC、WebP 或 SVG"
        }
        Regex("""^contentHash must be sha256:""").find(raw)?.let { return "文件指纹格式不对" }
        // This is a suffix test, so any subject that timed out gets one text.
        if (raw.endsWith(" timed out")) return "请求超时"
        // This is a prefix test, so any detail after the phrase, such as a waiting time, is
        // ignored.
        if (raw.startsWith("bridge.ready not received")) return "引擎响应超时"
        Regex("""^.+ response has no payload$""").find(raw)?.let { return "引擎没有返回内容" }
        Regex("""^no handler for '.*'$""").find(raw)?.let { return "引擎不支持这个操作" }
        // A catch-all for verb and " accepts " wording that none of the shapes above claimed.
        if (raw.contains("requires verb") || raw.contains(" accepts ")) return "操作方式不对"
        Regex("""^(.+?) must be between ([\d.]+) and ([\d.]+)( pixels)?$""").find(raw)?.let {
            val label = argName(it.groupValues[1])
            // The optional " pixels" is dropped, and the subject goes through argName(). "seconds
            // must be between 1 and 20" gives "时长应在 1–20 之间".
            return "${label}应在 ${it.groupValues[2]}–${it.groupValues[3]} 之间"
        }
        Regex("""^(.+) has no checkpoint$""").find(raw)?.let { return "这一步没有检查点" }
        // The frame number is dropped, and the reason goes back through error().
        Regex("""^frame \d+: (.+)$""").find(raw)?.let { return error(it.groupValues[1]) }
        Regex("""^writing frames: (.+)$""").find(raw)?.let { return "写入帧失败" }
        // The path and the underlying reason are not shown.
        Regex("""^cannot prepare .+: (.+)$""").find(raw)?.let { return "无法准备导出目录" }
        // There is no end anchor, so "needs" followed by any of these move arguments is enough.
        Regex("""^(.+) needs (dxMm|dyMm|centerMm|centerUv|pointMm)""").find(raw)?.let { return "缺少移动参数" }
        // "x needs the advanced profile" gives "需要进阶模式". An unknown profile name is shown as
        // given.
        Regex("""^(.+) needs the (\w+) profile$""").find(raw)?.let { return "需要${profileName(it.groupValues[2])}模式" }
        // A null return tells error() to show the English as it was received.
        return null
    }
}

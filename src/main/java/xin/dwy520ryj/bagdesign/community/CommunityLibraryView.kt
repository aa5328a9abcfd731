/*
 * Shows the community browser and passes every choice and action to a CommunityModel. The kind,
 * search, scope and (for bags only) feed controls change the model's fields, and an effect keyed
 * on kind, feed, scope and the signed-in account calls load again. Each recomposition reads the
 * model's lists, loading and busy flags, banners and next-page offsets back, and uses them to
 * choose between a loading view, an empty view and a column of cards. Card actions launch on one
 * remembered coroutine scope. Report and withdraw first pass through a single dialog state that
 * AppDialogHost shows and clears.
 */
package xin.dwy520ryj.bagdesign.community

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.library.AssetKind
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.ActionSize
import xin.dwy520ryj.bagdesign.shell.AppDialog
import xin.dwy520ryj.bagdesign.shell.AppDialogAction
import xin.dwy520ryj.bagdesign.shell.AppDialogHost
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.EmptyStateView
import xin.dwy520ryj.bagdesign.shell.FilterChip
import xin.dwy520ryj.bagdesign.shell.LoadingStateView
import xin.dwy520ryj.bagdesign.shell.StatusBanner
import xin.dwy520ryj.bagdesign.shell.TemplateSizeText
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

/** 作品列表的排序；部件和 Logo 列表只按时间。 */
private val communityFeeds = listOf("latest" to "最新", "popular" to "热门")

/**
 * The first value of each pair is the key compared with and written into model.scope; the second
 * is the chip label. A different key changes an effect key of the reload, so choosing a chip
 * reloads the list without an explicit call.
 */
private val communityScopes = listOf("all" to "全部", "following" to "关注", "favorites" to "收藏", "mine" to "我发布的")

/**
 * 模板 › 社区：公开的作品、部件和 Logo。搜索、范围与排序改变后从第一页重新加载；点赞、收藏、关注、
 * 打开（复制为我的项目）和添加到我的库都经由同包的一行包装函数交给 [model]。
 */
@Composable
fun CommunityLibraryView(session: EngineSession, model: CommunityModel) {
    // Every network action below launches in this scope, which is cancelled when the view leaves
    // composition, so pending calls do not outlive the screen.
    val scope = rememberCoroutineScope()
    // Only one dialog exists at a time: report or withdraw replaces whatever is showing, and
    // AppDialogHost's dismiss resets it to null.
    var dialog by remember { mutableStateOf<AppDialog?>(null) }
    // Null when there is no account session; each card's mine flag compares the item's authorId
    // with this value.
    val me = session.account.session?.accountId
    // The lists carry per-account reaction and follow states, so signing in or out reloads them too.
    LaunchedEffect(model.kind, model.feed, model.scope, me) { model.load() }

    // 举报：填写原因后提交；撤回：确认后删除自己发布的条目。
    fun report(kind: String, id: UUID, name: String) {
        // A new state is made for each dialog, so every report starts with an empty reason; the
        // submit action reads reason.value only when it is pressed.
        val reason = mutableStateOf("")
        // Assigning the state shows the dialog; the model's report call starts only from the
        // submit action, on the screen's scope.
        dialog = AppDialog(
            "举报「$name」",
            "请说明原因，我们会尽快处理。",
            field = AppDialog.Field("举报原因", reason),
            actions = listOf(
                AppDialogAction("取消"),
                AppDialogAction("提交", prominent = true) { scope.launch { model.report(kind, id, reason.value) } },
            ),
        )
    }
    // run is the withdraw call for whichever list the card came from; it runs only after the
    // destructive button is pressed, so cancelling sends nothing.
    fun withdraw(name: String, run: suspend () -> Unit) {
        dialog = AppDialog(
            "撤回「$name」？",
            "撤回后其他人将不再看到它，已添加的副本不受影响。",
            actions = listOf(AppDialogAction("取消"), AppDialogAction("撤回", destructive = true) { scope.launch { run() } }),
        )
    }

    // The page is one scrolling Column rather than a lazy list, so every loaded card is composed
    // at once and each starts its own picture fetch.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = Theme.pagePadding, vertical = 12.dp)
            .testTag("templates.community"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // One chip per AssetKind value. selectKind goes through the model instead of a direct
        // assignment; the change of model.kind then restarts the reload effect.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("community.kind")) {
            AssetKind.values().forEach { kind ->
                FilterChip(label = kind.label, selected = model.kind == kind, onClick = { model.selectKind(kind) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Typing only updates searchText. searchText is not an effect key, so the list reloads
            // only through the keyboard's search action or the button next to the field.
            TextField(
                value = model.searchText,
                onValueChange = { model.searchText = it },
                modifier = Modifier.weight(1f).testTag("community.search"),
                placeholder = { Text("搜索名称或作者") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { scope.launch { model.load() } }),
                shape = RoundedCornerShape(Theme.controlRadius),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Theme.field,
                    unfocusedContainerColor = Theme.field,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            // Performs the same load as the keyboard action; it uses the current searchText and
            // the same kind, scope and feed.
            CompactButton("搜索", { scope.launch { model.load() } }, Modifier.testTag("community.searchButton"))
        }
        // Clicking a chip assigns model.scope directly, and the effect keyed on scope then
        // performs the reload.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("community.scope")) {
            communityScopes.forEach { (value, label) ->
                FilterChip(label = label, selected = model.scope == value, onClick = { model.scope = value })
            }
        }
        // Only bag lists offer the latest/popular choice; part and logo lists are always ordered
        // by time, so the feed row is hidden for them.
        if (model.kind == AssetKind.BAG) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("community.feed")) {
                communityFeeds.forEach { (value, label) ->
                    FilterChip(label = label, selected = model.feed == value, onClick = { model.selectFeed(value) })
                }
            }
        }
        // The notice banner has no action. The message banner carries a retry action that runs
        // load again with the current filters.
        model.notice?.let { StatusBanner(it, false) }
        model.message?.let { StatusBanner(it, true, "重试") { scope.launch { model.load() } } }

        // Emptiness is checked on the list that the current kind displays, so a leftover bag list
        // does not hide the empty state for parts or logos, and the reverse.
        val empty = if (model.kind == AssetKind.BAG) model.items.isEmpty() else model.libraryItems.isEmpty()
        if (empty) {
            // An empty list shows the loading view while a load is running, and the empty view
            // once it has finished; the empty text names the kind for parts and logos.
            if (model.loading) LoadingStateView("正在加载社区内容")
            else EmptyStateView("magnifyingglass", if (model.kind == AssetKind.BAG) "还没有公开的作品" else "还没有公开的${model.kind.label}")
        }
        // Bag items use model.items and the bag wrappers; the card only receives lambdas, so it
        // never touches the model directly.
        if (model.kind == AssetKind.BAG) {
            // detail becomes null when an item has no sizes, which drops that line from the card.
            // The cover is handed over as a suspend lambda so the card fetches it itself, keyed on
            // the item id.
            model.items.forEach { item ->
                CommunityCard(
                    id = item.id,
                    name = item.name,
                    author = item.displayAuthor,
                    detail = item.sizes.takeIf { it.isNotEmpty() }?.let { TemplateSizeText.text(it) },
                    social = item.reactions,
                    copyCount = item.copyCount,
                    following = item.isFollowing,
                    mine = item.authorId == me,
                    busy = model.busy,
                    openTitle = "打开",
                    image = { model.cover(item) },
                    onOpen = { scope.launch { openBagProject(model, item, session) } },
                    onLike = { scope.launch { toggleBagLike(model, item) } },
                    onFavorite = { scope.launch { toggleBagFavorite(model, item) } },
                    onFollow = { scope.launch { toggleBagFollow(model, item) } },
                    onReport = { report("bag", item.id, item.name) },
                    onWithdraw = { withdraw(item.name) { model.withdraw(item) } },
                )
            }
            // A non-null nextOffset means the server has more bag pages. The button is disabled
            // while a load runs, so repeated taps cannot request the same page twice.
            if (model.nextOffset != null) {
                CompactButton("加载更多", { scope.launch { model.load(more = true) } }, Modifier.fillMaxWidth(), primary = false, enabled = !model.loading)
            }
        } else {
            // Part and logo items share one list. The open action copies the item into the user's
            // own library, and its label depends on whether item.kind is "logo"; any other kind is
            // labelled as a part.
            model.libraryItems.forEach { item ->
                CommunityCard(
                    id = item.id,
                    name = item.name,
                    author = item.displayAuthor,
                    detail = null,
                    social = item.reactions,
                    copyCount = item.copyCount,
                    following = item.isFollowing,
                    mine = item.authorId == me,
                    busy = model.busy,
                    openTitle = if (item.kind == "logo") "添加到我的 Logo" else "添加到我的部件",
                    image = { model.libraryPreview(item) },
                    onOpen = { scope.launch { copyLibrary(model, item) } },
                    onLike = { scope.launch { toggleLibraryLike(model, item) } },
                    onFavorite = { scope.launch { toggleLibraryFavorite(model, item) } },
                    onFollow = { scope.launch { toggleLibraryFollow(model, item) } },
                    onReport = { report(item.kind, item.id, item.name) },
                    onWithdraw = { withdraw(item.name) { model.withdrawLibrary(item) } },
                )
            }
            // Parts and logos keep their own pagination offset, separate from the bag list's.
            if (model.libraryNextOffset != null) {
                CompactButton("加载更多", { scope.launch { model.load(more = true) } }, Modifier.fillMaxWidth(), primary = false, enabled = !model.loading)
            }
        }
    }
    // Placed after the column so the dialog is composed on top. Its dismiss callback clears the
    // state, which removes it.
    AppDialogHost(dialog) { dialog = null }
}

/**
 * One published bag, part or logo: its picture, name and author, the counts, and its actions. Other
 * people's items can be followed and reported; one's own can be withdrawn.
 */
@Composable
private fun CommunityCard(
    id: UUID,
    name: String,
    author: String,
    detail: String?,
    social: CommunitySocial,
    copyCount: Long,
    following: Boolean,
    mine: Boolean,
    busy: Boolean,
    openTitle: String,
    image: suspend () -> ByteArray?,
    onOpen: () -> Unit,
    onLike: () -> Unit,
    onFavorite: () -> Unit,
    onFollow: () -> Unit,
    onReport: () -> Unit,
    onWithdraw: () -> Unit,
) {
    // Failed or missing pictures stay null, and the card shows without one.
    val bitmap by produceState<Bitmap?>(null, id) {
        // produceState is keyed on id only, so a card fetches its picture once per item; a new
        // image lambda for the same id does not fetch again.
        value = image()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
    Column(
        Modifier.fillMaxWidth().panelCard().testTag("community.item.$id"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The picture area exists only once decoding has succeeded. It then has a fixed height of
        // 160 dp and scales the image with Fit, so the whole picture stays visible.
        bitmap?.let {
            Image(
                it.asImageBitmap(),
                name,
                Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(Theme.coverRadius)),
                contentScale = ContentScale.Fit,
            )
        }
        // The name is held to one line and ends with an ellipsis when too long, so long names do
        // not change the card height.
        Text(name, color = Theme.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The author text takes the spare width through weight(1f), which keeps the follow
            // button at the row's end.
            Text(author, Modifier.weight(1f), color = Theme.ink.copy(alpha = 0.6f), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // One's own items have no follow button. For others, the button is in primary style
            // until the account follows the author, and like every action it is disabled while the
            // model is busy.
            if (!mine) {
                CompactButton(if (following) "已关注" else "关注", onFollow, Modifier.testTag("community.follow.$id"), primary = !following, enabled = !busy)
            }
        }
        // The sizes line appears only for bags whose sizes list is non-empty; parts and logos
        // always pass null.
        detail?.let { Text(it, color = Theme.ink.copy(alpha = 0.55f), fontSize = 13.sp) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The like and favorite buttons show the counts from social and are marked selected
            // from the account's own flags, so the same data drives both the number and the
            // highlight.
            ActionButton("赞 ${social.likeCount}", onLike, Modifier.testTag("community.like.$id"), enabled = !busy, selected = social.liked, size = ActionSize.SMALL)
            ActionButton("收藏 ${social.favoriteCount}", onFavorite, Modifier.testTag("community.favorite.$id"), enabled = !busy, selected = social.favorited, size = ActionSize.SMALL)
            // copyCount comes from the item and is shown as-is; no button on the card changes it.
            Text("$copyCount 次使用", color = Theme.ink.copy(alpha = 0.55f), fontSize = 13.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The open button's label comes from the caller, so one card serves bags ("打开") as
            // well as parts and logos ("添加到我的…").
            CompactButton(openTitle, onOpen, Modifier.testTag("community.open.$id"), enabled = !busy)
            Spacer(Modifier.weight(1f))
            // Exactly one secondary action shows: withdraw for one's own items, report for
            // everyone else's.
            if (mine) {
                CompactButton("撤回", onWithdraw, Modifier.testTag("community.withdraw.$id"), primary = false, enabled = !busy)
            } else {
                CompactButton("举报", onReport, Modifier.testTag("community.report.$id"), primary = false, enabled = !busy)
            }
        }
    }
}

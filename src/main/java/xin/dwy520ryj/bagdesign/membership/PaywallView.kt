/*
 * Renders the membership screen. A paid user sees the current plan, subscription state, renewal
 * date and quota usage; everyone else sees a Free/Pro comparison, a product picker and a bottom
 * purchase bar. The screen's data is read from MembershipModel, and user actions go back to it
 * through suspend calls (refresh, loadProducts, restore, purchase) launched on the composition's
 * coroutine scope. The only local state is the tapped product id and whether the login view is
 * open. quotaOrder fixes which quota keys appear in both branches and in what order, and the
 * private helpers turn each key into an icon or a comparison cell.
 */
package xin.dwy520ryj.bagdesign.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.account.LoginView
import xin.dwy520ryj.bagdesign.shell.AppDateFormat
import xin.dwy520ryj.bagdesign.shell.AppIcon
import xin.dwy520ryj.bagdesign.shell.AppMark
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.ListRow
import xin.dwy520ryj.bagdesign.shell.LoadingStateView
import xin.dwy520ryj.bagdesign.shell.PrimaryButton
import xin.dwy520ryj.bagdesign.shell.ProBadge
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.StatusBanner
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

@Composable
fun PaywallView(model: MembershipModel, onClose: () -> Unit) {
    // Null until the user taps a product; while null, the selection falls back to the last product
    // in the model's list.
    var productId by remember { mutableStateOf<String?>(null) }
    var loginPresented by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // Only an explicit true counts as paid; a null current record or flag keeps the screen in
    // purchase mode.
    val paid = model.current?.isPaid == true
    // Example: with products monthly then yearly and no tap, yearly is selected; after a tap on
    // monthly the stored id wins. This is null when the list is empty, which disables the buy
    // button.
    val selectedProduct = productId ?: model.products.lastOrNull()?.id
    // Runs once on entry, and fetches products only if the user was unpaid at that first
    // composition, since the paid branch never shows them.
    LaunchedEffect(Unit) { model.refresh(); if (!paid) model.loadProducts() }
    // Reload once the user signs in.
    LaunchedEffect(model.isSignedIn) { if (model.isSignedIn) { model.refresh(); if (!paid) model.loadProducts() } }
    // These keys drive both the paid quota list and the comparison table; a key absent here is
    // never displayed, and list order is row order.
    val quotaOrder = listOf("ai-requests-per-day", "ai-chat-messages-per-day", "ai-reviews-per-day", "ai-images-per-day", "cloud-storage-bytes")
    Box(Modifier.fillMaxSize().background(Theme.canvas).testTag("paywall")) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = Theme.pagePadding).padding(vertical = 12.dp)
                .padding(bottom = if (paid) 0.dp else 84.dp),
            verticalArrangement = Arrangement.spacedBy(Theme.sectionSpacing),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When unpaid the title is empty but still takes the weighted width, so the close
                // button stays at the right edge.
                Text(if (paid) "会员" else "", color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                CompactButton("关闭", onClose, primary = false)
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    AppMark(44.dp); ProBadge()
                }
                Text(
                    if (paid) "Bag Design Pro 已生效" else "升级 Bag Design Pro",
                    color = Theme.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.testTag("membership.plan"),
                )
            }
            if (paid) {
                Column(Modifier.panelCard(padding = 0.dp)) {
                    ListRow("当前方案", "crown", model.planLabel, accent = Theme.pro, chevron = false)
                    // Each optional row brings its own divider, so dividers appear only between
                    // rows that are actually shown.
                    model.current?.subscription?.let {
                        HorizontalDivider(modifier = Modifier.padding(start = 54.dp), color = Theme.hairline)
                        ListRow("订阅", "checkmark.seal", MembershipLabels.subscription(it.status), chevron = false)
                    }
                    model.current?.until?.let {
                        HorizontalDivider(modifier = Modifier.padding(start = 54.dp), color = Theme.hairline)
                        // Only an explicit false for auto-renew picks the expiry title; true, a
                        // null flag or no subscription picks the renewal title.
                        val title = if (model.current?.subscription?.willAutoRenew == false) "到期" else "续订"
                        ListRow(title, "calendar", AppDateFormat.full(it), chevron = false)
                    }
                    for (key in quotaOrder) {
                        // Quotas missing from the current record are skipped, so the paid list can
                        // be shorter than quotaOrder. Each row reads used / limit, both formatted
                        // per key by MembershipLabels.quota.
                        val quota = model.current?.quotas?.get(key) ?: continue
                        HorizontalDivider(modifier = Modifier.padding(start = 54.dp), color = Theme.hairline)
                        ListRow(
                            MembershipLabels.quotaName(key),
                            iconFor(key),
                            "${MembershipLabels.quota(key, quota.used)} / ${MembershipLabels.quota(key, quota.limit)}",
                            chevron = false,
                        )
                    }
                }
            } else {
                Column(Modifier.panelCard(padding = 0.dp).testTag("paywall.comparison")) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp).padding(vertical = 12.dp)) {
                        Text("权益", color = Theme.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        Text("Free", color = Theme.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(76.dp))
                        Text("Pro", color = Theme.pro, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(76.dp))
                    }
                    for (key in quotaOrder) {
                        HorizontalDivider(color = Theme.hairline)
                        // Unlike the paid list, every key in quotaOrder gets a row here; missing
                        // values fall back to generic text in the helpers below.
                        ComparisonRow(MembershipLabels.quotaName(key), freeValue(paid, model, key), proValue(model, key))
                    }
                    HorizontalDivider(color = Theme.hairline); ComparisonRow("会员官方模板", "—", "✓")
                    HorizontalDivider(color = Theme.hairline); ComparisonRow("项目、编辑与制造", "✓", "✓")
                }
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionHeader("选择方案")
                    // An empty list shows a spinner while loading, and otherwise an error banner
                    // whose retry launches loadProducts again.
                    if (model.products.isEmpty()) {
                        if (model.loadingProducts) {
                            LoadingStateView("正在获取订阅方案")
                        } else {
                            StatusBanner("暂时无法获取订阅商品", true, "重试") { scope.launch { model.loadProducts() } }
                        }
                    } else {
                        for (product in model.products) {
                            val selected = selectedProduct == product.id
                            Row(
                                Modifier.fillMaxWidth()
                                    .clip(RoundedCornerShape(Theme.cardRadius))
                                    .background(Theme.card)
                                    .border(2.dp, if (selected) Theme.accent else Color.Transparent, RoundedCornerShape(Theme.cardRadius))
                                    .clickable { productId = product.id }
                                    .padding(16.dp)
                                    .testTag("membership.plan.${product.id}"),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                AppIcon(
                                    if (selected) "checkmark.circle.fill" else "circle",
                                    Modifier.size(22.dp),
                                    if (selected) Theme.accent else Theme.ink.copy(alpha = 0.4f),
                                )
                                Text(product.displayName, color = Theme.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                Text("${product.displayPrice} ${product.periodLabel}", color = Theme.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }
            model.message?.let {
                // Every message is styled as an error except the one exact text compared here.
                Box(Modifier.testTag("membership.message")) { StatusBanner(it, isError = it != "已恢复") }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally)) {
                TextButton(
                    onClick = { scope.launch { model.restore() } },
                    enabled = model.isSignedIn && !model.restoring,
                    modifier = Modifier.testTag("membership.restore"),
                ) {
                    if (model.restoring) CircularProgressIndicator(Modifier.size(16.dp), color = Theme.accent, strokeWidth = 2.dp)
                    else Text("恢复购买", color = Theme.ink.copy(alpha = 0.7f), fontSize = 14.sp)
                }
                // Without legal data from the model, the terms link falls back to a fixed store
                // terms address; the privacy link below appears only when the model supplies one.
                TextButton(onClick = { uriHandler.openUri(model.legal?.termsURL ?: "https://play.google.com/about/play-terms/") }) {
                    Text("标准 EULA", color = Theme.ink.copy(alpha = 0.7f), fontSize = 14.sp)
                }
                model.legal?.privacyURL?.let { privacy ->
                    TextButton(onClick = { uriHandler.openUri(privacy) }) {
                        Text("隐私政策", color = Theme.ink.copy(alpha = 0.7f), fontSize = 14.sp)
                    }
                }
            }
        }
        // The purchase bar comes after the column in the Box, so it sits over the scrolling
        // content, and its opaque canvas background hides whatever is beneath it.
        if (!paid) Column(
            modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).background(Theme.canvas)
                .padding(horizontal = Theme.pagePadding).padding(top = 10.dp, bottom = 6.dp),
        ) {
            if (model.isSignedIn) {
                // Looks the selection up again to show its price; if the id matches no loaded
                // product, the label falls back to a generic one.
                val product = model.products.firstOrNull { it.id == selectedProduct }
                val label = if (product != null) "订阅 ${product.displayPrice}${product.periodLabel}" else "订阅 Pro"
                PrimaryButton(
                    label,
                    { selectedProduct?.let { scope.launch { model.purchase(it) } } },
                    enabled = selectedProduct != null && model.purchasing == null,
                    modifier = Modifier.testTag(if (selectedProduct != null) "membership.buy.$selectedProduct" else "membership.buy"),
                )
                if (model.purchasing != null) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(top = 6.dp).size(18.dp), color = Theme.accent, strokeWidth = 2.dp)
            } else {
                // Signed-out users get a login button instead; the effect keyed on isSignedIn
                // reloads data once sign-in succeeds.
                PrimaryButton("登录后订阅", { loginPresented = true }, modifier = Modifier.testTag("membership.login"))
            }
        }
    }
    // The login view's close callback clears the flag, which removes the view from composition.
    if (loginPresented) LoginView(model.account) { loginPresented = false }
}

@Composable
private fun ComparisonRow(feature: String, free: String, pro: String) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp).padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(feature, color = Theme.ink, fontSize = 14.sp, maxLines = 1, modifier = Modifier.weight(1f))
        Text(free, color = Theme.ink.copy(alpha = 0.55f), fontSize = 14.sp, maxLines = 1, modifier = Modifier.width(76.dp))
        Text(pro, color = Theme.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.width(76.dp))
    }
}

/**
 * Two quota keys get their own icon; every other key, including unknown ones, shares the default.
 */
private fun iconFor(key: String): String = when (key) {
    "ai-images-per-day" -> "photo.badge.wand"
    "cloud-storage-bytes" -> "icloud"
    else -> "sparkles"
}

/**
 * The Free cell shows the limit from the user's current quotas when present, and otherwise a
 * generic basic label; a true paid flag also forces that label.
 */
private fun freeValue(paid: Boolean, model: MembershipModel, key: String): String =
    if (paid) "基础"
    else model.current?.quotas?.get(key)?.let { MembershipLabels.quota(key, it.limit) } ?: "基础"

/**
 * The Pro cell shows this key's limit from the first product in model.status, formatted per key;
 * with no status, no products or no such key, it shows a generic "more" label.
 */
private fun proValue(model: MembershipModel, key: String): String =
    model.status?.products?.firstOrNull()?.quotas?.get(key)?.let { MembershipLabels.quota(key, it) } ?: "更多"

/*
 * Shows a project review sheet and the review it contains. ReviewSheet reads model.phase and
 * switches between a placeholder, a spinner with the current step text, an error banner or paywall
 * card, and the finished review. Only the Done phase shows ReviewCard and the fix confirmation
 * card. Tapping a fixable improvement launches a fetch in the sheet's coroutine scope that fills
 * fixCardState. The sheet then shows that card with apply, decline and undo actions routed to the
 * assistant. ReviewCard keeps its own set of expanded improvement ids, while the paywall overlay
 * is a separate local flag in the sheet.
 */
package xin.dwy520ryj.bagdesign.assistant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.membership.MembershipModel
import xin.dwy520ryj.bagdesign.membership.PaywallView
import xin.dwy520ryj.bagdesign.shell.BadgeTone
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.PaywallCard
import xin.dwy520ryj.bagdesign.shell.PrimaryButton
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.StatusBadge
import xin.dwy520ryj.bagdesign.shell.StatusBanner
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.panelCard

/**
 * Review sheet shell: idle / working / failed (+ paywall) / done phases.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewSheet(
    model: ReviewModel,
    assistant: AssistantModel,
    membership: MembershipModel,
    revisionId: String?,
    projectId: String,
    onClose: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The paywall card's upgrade action sets this flag and PaywallView's onClose clears it. It is
    // not tied to the phase, so it stays true if the phase changes while the paywall is open.
    var showingPaywall by remember { mutableStateOf(false) }
    // This is kept as a MutableState object, not only a delegate, so it can be handed to
    // fetchFixCard, which writes into it. The delegate below reads and clears the same state.
    val fixCardState = remember { mutableStateOf<ConfirmationCard?>(null) }
    var fixCard by fixCardState
    // This scope is shared by fix fetches and apply calls, so both stop when the sheet's scope is
    // cancelled.
    val scope = rememberCoroutineScope()

    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = Theme.canvas,
        topBar = {
            TopAppBar(
                title = { Text("项目评审", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    TextButton(onClick = onClose) { Text("关闭", color = Theme.accent) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Theme.canvas),
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Theme.pagePadding, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Binding the phase to a val lets each branch use the fields of its smart-cast
            // subtype: step, reason, upgrade or review.
            when (val phase = model.phase) {
                is ReviewModel.Phase.Idle -> {
                    Text("准备评审", color = Color.Gray, fontSize = 15.sp)
                }
                is ReviewModel.Phase.Working -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.testTag("review.working"),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Theme.accent,
                        )
                        // The step text is shown as given, so the label follows each new Working
                        // phase the model publishes.
                        Text(phase.step, color = Theme.ink, fontSize = 15.sp)
                    }
                }
                is ReviewModel.Phase.Failed -> {
                    // When upgrade is set, the reason is shown on a paywall card whose action
                    // opens PaywallView. Otherwise the banner offers a retry that calls
                    // model.start again with the same project and revision.
                    if (phase.upgrade) {
                        PaywallCard(phase.reason, onUpgrade = { showingPaywall = true })
                    } else {
                        StatusBanner(
                            message = phase.reason,
                            isError = true,
                            actionTitle = "重试",
                            onAction = { model.start(projectId, revisionId) },
                        )
                    }
                }
                is ReviewModel.Phase.Done -> {
                    // The review of the Done phase is read each time the sheet recomposes, so a
                    // new Done phase replaces the card's content.
                    val rev = phase.review
                    // Fix requests run in the sheet's remembered coroutine scope, which is
                    // cancelled when ReviewSheet leaves composition. The result arrives through
                    // fixCardState.
                    ReviewCard(
                        review = rev,
                        onImprove = { imp ->
                            scope.launch { fetchFixCard(assistant, imp, fixCardState) }
                        },
                    )
                    // The fix card shows only while fixCard is non-null. Declining sets it back to
                    // null, but applying leaves it on screen, so the undo action stays reachable.
                    // canUndo is evaluated again on every recomposition.
                    fixCard?.let { card ->
                        val canUndo = assistant.canUndo(card)
                        // Decline sets the card's own state to Declined before dropping it from
                        // the sheet. Apply goes through the assistant's applier, and when that
                        // applier is null the launched coroutine does nothing.
                        ConfirmationCardView(
                            card = card,
                            canUndo = canUndo,
                            // The fix card is not one the chat waits on, so the assistant's
                            // applier applies it directly.
                            onApply = { scope.launch { assistant.applier?.apply(card) } },
                            onDecline = {
                                card.state = ConfirmationCard.State.Declined
                                fixCard = null
                            },
                            onUndo = { assistant.undo(card) },
                        )
                    }
                    // The re-review button appears only when both revision ids are known and they
                    // differ. For example, a review made for revision r1 while the sheet now has
                    // r2 shows the button. A null on either side hides it.
                    val currentRev = revisionId
                    if (rev.revisionId != null && currentRev != null && rev.revisionId != currentRev) {
                        PrimaryButton(
                            "重新评审",
                            onClick = { model.start(projectId, revisionId) },
                            modifier = Modifier.testTag("review.again"),
                        )
                    }
                }
            }
        }

        // This is composed after the content column inside the Scaffold body, so the paywall is
        // drawn above the review content.
        if (showingPaywall) {
            PaywallView(membership, onClose = { showingPaywall = false })
        }
    }
}

/** Renders a review: summary, resolved items, highlights and improvements. */
@Composable
fun ReviewCard(
    review: ProjectReview,
    onImprove: ((ProjectReview.Improvement) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // This holds the ids of expanded improvements. Each toggle replaces the set with a new one, so
    // the state sees a changed value and recomposes. Because expansion is keyed by imp.id, two
    // improvements sharing an id expand and collapse together. The set is not keyed on review, so
    // ids from an earlier review persist across a new one.
    val expanded = remember { mutableStateOf(setOf<String>()) }
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(
            review.summary,
            color = Theme.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .fillMaxWidth()
                .panelCard()
                .testTag("review.summary"),
        )

        // Unlike highlights and improvements, resolved is nullable. Copying it to a local lets the
        // null-or-empty check smart-cast it, and a null or empty list hides the whole section.
        val resolved = review.resolved
        if (!resolved.isNullOrEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().panelCard().testTag("review.resolved"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SectionHeader("已解决")
                for (r in resolved) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp), tint = Theme.success)
                        // Resolved items are struck through and marked with a success-tinted
                        // check, so they read as finished.
                        Text(r.text, color = Theme.ink, fontSize = 14.sp, textDecoration = TextDecoration.LineThrough)
                    }
                }
            }
        }

        // An empty highlights list leaves out the section, header included.
        if (review.highlights.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().panelCard().testTag("review.highlights"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SectionHeader("亮点")
                for (h in review.highlights) {
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(Icons.Filled.AutoAwesome, contentDescription = null, modifier = Modifier.size(16.dp), tint = Theme.accent)
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // Each highlight shows its target in bold above its text.
                            Text(h.target, color = Theme.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(h.text, color = Theme.ink, fontSize = 14.sp)
                        }
                    }
                }
            }
        }

        if (review.improvements.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().panelCard().testTag("review.improvements"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SectionHeader("待提升")
                // The index is used only to draw dividers between items, never above the first
                // one. Three improvements give two dividers.
                for ((idx, imp) in review.improvements.withIndex()) {
                    if (idx > 0) {
                        HorizontalDivider(color = Color.LightGray.copy(alpha = 0.3f))
                    }
                    // isExpanded is read during composition and captured by the click handler. A
                    // tap removes the id when it is present and adds it otherwise.
                    val isExpanded = expanded.value.contains(imp.id)
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                expanded.value = if (isExpanded) expanded.value - imp.id else expanded.value + imp.id
                            }
                            .padding(vertical = 4.dp)
                            .testTag("review.improvement.${imp.id}"),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The badge label comes from ProjectReview.categoryName and the
                                // colour from categoryTone, both keyed on the same category
                                // string.
                                StatusBadge(ProjectReview.categoryName(imp.category), tone = categoryTone(imp.category))
                                Text(imp.text, color = Theme.ink, fontSize = 14.sp)
                            }
                            // The arrow points up while expanded and down while collapsed,
                            // mirroring the set membership read above.
                            Icon(
                                if (isExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = Color.Gray,
                            )
                        }
                        // Evidence appears only when the item is expanded and the text is
                        // non-empty. An expanded item without evidence differs from a collapsed
                        // one only by its arrow.
                        if (isExpanded) {
                            val evidence = imp.evidenceText
                            if (!evidence.isNullOrEmpty()) {
                                Text(
                                    evidence,
                                    color = Color.Gray,
                                    fontSize = 13.sp,
                                    modifier = Modifier.padding(start = 4.dp),
                                )
                            }
                        }
                        // The fix button needs both a fixable improvement and an onImprove
                        // handler. A ReviewCard built without the handler shows no fix buttons at
                        // all, and the button's test tag uses the same id as its row.
                        if (imp.fixable && onImprove != null) {
                            ActionButton("一键改", onClick = { onImprove(imp) }, icon = "wand.and.stars", modifier = Modifier.testTag("review.fix.${imp.id}"))
                        }
                    }
                }
            }
        }
    }
}

/**
 * "craft" and "function" map to WARNING and "cost" maps to PRO. Any other string, including an
 * empty or unknown category, falls through to ACCENT.
 */
private fun categoryTone(category: String): BadgeTone = when (category) {
    "craft", "function" -> BadgeTone.WARNING
    "cost" -> BadgeTone.PRO
    else -> BadgeTone.ACCENT
}

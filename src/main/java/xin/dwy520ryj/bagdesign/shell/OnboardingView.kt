/*
 * Draws a full-screen onboarding screen with a brand mark, a headline, three icon-and-text feature
 * rows and two buttons pinned to the bottom. It keeps no state of its own, and each button tap
 * goes straight to the caller's onStart or onSignIn lambda.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun OnboardingView(onStart: () -> Unit, onSignIn: () -> Unit) {
    // Icon name paired with its feature line.
    val rows = listOf(
        "sparkles" to "说一句话或拍张照，生成可编辑的 3D 包",
        "slider.horizontal.3" to "调尺寸、换材质、加部件和 Logo",
        "scissors" to "直接拿到纸样、用料和制作步骤",
    )
    // spacedBy puts a Theme.Space.xl gap between every pair of children, spacers included.
    Column(
        Modifier
            .fillMaxSize()
            .background(Theme.canvas)
            .padding(horizontal = 28.dp)
            .padding(bottom = 16.dp)
            .testTag("onboarding"),
        verticalArrangement = Arrangement.spacedBy(Theme.Space.xl),
        horizontalAlignment = Alignment.Start,
    ) {
        // The space above AppMark is this 24dp plus one xl gap from the parent's spacedBy.
        Spacer(Modifier.height(24.dp))
        AppMark(72.dp)
        Text(
            "把想法做成真正的包",
            color = Theme.ink,
            fontWeight = FontWeight.Bold,
            fontSize = 34.sp,
            lineHeight = 40.sp,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each pair is split so the first string goes to RowIcon and the second becomes the
            // visible label.
            rows.forEach { (glyph, text) ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    RowIcon(glyph)
                    Text(text, color = Theme.ink, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                }
            }
        }
        // weight(1f) makes this spacer take all leftover height, which pushes the button column to
        // the bottom edge above the 16dp padding.
        Spacer(Modifier.weight(1f))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // The test tags let UI tests find each button apart from the "onboarding" root.
            PrimaryButton("开始制作", onStart, Modifier.testTag("onboarding.start"))
            SecondaryButton("登录 / 注册", onSignIn, Modifier.testTag("onboarding.signIn"))
        }
    }
}

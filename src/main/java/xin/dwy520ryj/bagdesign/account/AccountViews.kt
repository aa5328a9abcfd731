package xin.dwy520ryj.bagdesign.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import xin.dwy520ryj.bagdesign.config.AppEnvironment

// Row of privacy, terms and support buttons that open the environment's URLs.
@Composable
fun LegalLinksView(environment: AppEnvironment) {
    // The handler is read here because CompositionLocal values can only be read during
    // composition, not inside the onClick lambdas.
    val handler = LocalUriHandler.current
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        // Test tags let tests find each button without relying on its label text, so the three
        // tags must stay distinct.
        TextButton(onClick = { handler.openUri(environment.privacyURL) }, modifier = Modifier.testTag("legal.privacy")) { LegalPrivacyLabel() }
        TextButton(onClick = { handler.openUri(environment.termsURL) }, modifier = Modifier.testTag("legal.terms")) { LegalTermsLabel() }
        TextButton(onClick = { handler.openUri(environment.supportURL) }, modifier = Modifier.testTag("legal.support")) { LegalSupportLabel() }
    }
}

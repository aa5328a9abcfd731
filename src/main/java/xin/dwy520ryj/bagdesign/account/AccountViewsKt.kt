package xin.dwy520ryj.bagdesign.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.shell.AppDateFormat
import xin.dwy520ryj.bagdesign.shell.AppMark
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.PrimaryButton
import xin.dwy520ryj.bagdesign.shell.SecondaryButton
import xin.dwy520ryj.bagdesign.shell.StatusBanner
import xin.dwy520ryj.bagdesign.shell.Theme

/**
 * Sign-in screen. While an account is pending deletion it shows the cancel-deletion flow instead
 * of the email form. The message banner and legal links appear in both cases.
 */
@Composable
fun LoginView(model: AccountModel, onClose: () -> Unit) {
    // Coroutines launched from this scope are cancelled when the view leaves composition, so a
    // request still running at close does not continue.
    val scope = rememberCoroutineScope()
    // The cancel-deletion code lives only in this composable, separate from model.code. It
    // survives recomposition but is cleared once the view is removed.
    val cancelCode = remember { mutableStateOf("") }
    // Close the screen as soon as a session exists.
    LaunchedEffect(model.session) { if (model.session != null) onClose() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.canvas)
            .verticalScroll(rememberScrollState())
            .padding(Theme.pagePadding),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight centres the title in the width left of the close button, not across the
            // whole row.
            Text("登录", modifier = Modifier.weight(1f), color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            CompactButton("关闭", onClose, Modifier.testTag("account.close"))
        }
        val pendingDeletion = model.pendingDeletion
        // A pending deletion replaces the whole sign-in form, so no new sign-in can start from
        // here until it is cancelled.
        if (pendingDeletion != null) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("账号将于 ${AppDateFormat.full(pendingDeletion.deleteAfter)} 注销", color = Theme.ink, fontSize = 15.sp)
                // Without a bound email there are no code field and no buttons; only the deletion
                // date is shown.
                if (pendingDeletion.emailBound) {
                    OutlinedTextField(
                        value = cancelCode.value,
                        onValueChange = { cancelCode.value = it },
                        modifier = Modifier.fillMaxWidth().testTag("account.cancelCode"),
                        placeholder = { Text("验证码") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        shape = RoundedCornerShape(Theme.controlRadius),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Theme.field,
                            unfocusedContainerColor = Theme.field,
                            focusedBorderColor = Color.Transparent,
                            unfocusedBorderColor = Color.Transparent,
                        ),
                    )
                    // Uses the same enable rule as the main send-code button, but its label never
                    // shows the countdown.
                    CompactButton(
                        "获取验证码",
                        {
                            // The pending account's email, when known, overwrites whatever was
                            // typed before the code is requested. A null email keeps the current
                            // value.
                            model.email = pendingDeletion.email ?: model.email
                            scope.launch { model.requestEmailCode() }
                        },
                        enabled = !model.busy && model.resendAfter <= 0,
                    )
                    PrimaryButton("撤销注销", { scope.launch { model.cancelDeletion(cancelCode.value) } }, Modifier.testTag("account.cancelDeletion"), enabled = !model.busy)
                }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    AppMark(48.dp)
                    Text("登录 Bag Design", color = Theme.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Theme.controlRadius))
                        .background(Theme.card)
                        .padding(start = 14.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    BasicTextField(
                        value = model.email,
                        onValueChange = { model.email = it },
                        modifier = Modifier.weight(1f).testTag("account.email"),
                        singleLine = true,
                        textStyle = TextStyle(color = Theme.ink, fontSize = 15.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        decorationBox = { inner ->
                            Box {
                                // The hint is drawn only while the field is empty. It sits in the
                                // same Box as the input, so the first typed character replaces it.
                                if (model.email.isEmpty()) Text(
                                    "邮箱，例如：name@icloud.com",
                                    color = Theme.ink.copy(alpha = 0.35f),
                                    fontSize = 15.sp,
                                )
                                inner()
                            }
                        },
                    )
                    // While resendAfter is positive, the label shows the remaining seconds (42
                    // gives "42s") and the button stays disabled until it drops to zero or below.
                    CompactButton(
                        text = if (model.resendAfter > 0) "${model.resendAfter}s" else "获取验证码",
                        onClick = { scope.launch { model.requestEmailCode() } },
                        modifier = Modifier.testTag("account.sendCode"),
                        enabled = !model.busy && model.resendAfter <= 0,
                    )
                }
                OutlinedTextField(
                    value = model.code,
                    onValueChange = { model.code = it },
                    modifier = Modifier.fillMaxWidth().testTag("account.code"),
                    placeholder = { Text("验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    shape = RoundedCornerShape(Theme.controlRadius),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Theme.card,
                        unfocusedContainerColor = Theme.card,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                    ),
                )
                // Every action button checks busy, so only one request runs at a time from this
                // screen.
                PrimaryButton("继续", { scope.launch { model.continueWithEmail() } }, Modifier.testTag("account.emailContinue"), enabled = !model.busy)
                if (model.busy) CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally).size(20.dp), color = Theme.accent, strokeWidth = 2.dp)
                SecondaryButton("暂不登录", onClose, Modifier.testTag("account.skip"))
            }
        }
        // Every message is shown as a failure banner, whichever branch produced it.
        model.message?.let { message ->
            Box(Modifier.testTag("account.message")) {
                StatusBanner(message, isError = true)
            }
        }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { LegalLinksView(model.environment) }
    }
}

/*
 * Redeems the code currently held in the Compose state through the membership model.
 */
package xin.dwy520ryj.bagdesign.account

import androidx.compose.runtime.MutableState
import xin.dwy520ryj.bagdesign.membership.MembershipModel

suspend fun redeemMembership(
    membership: MembershipModel,
    redeemCode: MutableState<String>,
) {
    membership.redeem(redeemCode.value)
}

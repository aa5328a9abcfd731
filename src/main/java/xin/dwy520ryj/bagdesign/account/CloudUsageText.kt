package xin.dwy520ryj.bagdesign.account

import xin.dwy520ryj.bagdesign.membership.MembershipKeys
import xin.dwy520ryj.bagdesign.membership.MembershipLabels
import xin.dwy520ryj.bagdesign.sync.CloudUsage

/** 云空间用量文案，例如「已用 1.5 MB / 1.0 GB」。 */
fun cloudUsageText(usage: CloudUsage): String =
    "已用 ${MembershipLabels.quota(MembershipKeys.cloudStorageBytes, usage.usedBytes)} / " +
        MembershipLabels.quota(MembershipKeys.cloudStorageBytes, usage.quotaBytes)

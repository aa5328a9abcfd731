package xin.dwy520ryj.bagdesign.sync

/** 项目云端状态的显示文案。 */
fun cloudSyncLabel(state: CloudSyncModel.ProjectStateMark): String = when (state) {
    is CloudSyncModel.ProjectStateMark.LocalOnly -> "仅本机"
    is CloudSyncModel.ProjectStateMark.Pending -> "待同步"
    is CloudSyncModel.ProjectStateMark.Syncing -> "同步中"
    is CloudSyncModel.ProjectStateMark.Synced -> "已同步"
    is CloudSyncModel.ProjectStateMark.Failed -> "同步失败"
    is CloudSyncModel.ProjectStateMark.Conflict -> "有冲突"
}

/*
 * Declares the suspending cloud sync calls for projects and assets, and each one takes an access
 * token.
 */
package xin.dwy520ryj.bagdesign.sync

/** 云同步服务接口。 */
interface CloudSyncServicing {
    suspend fun list(accessToken: String): CloudProjectList
    suspend fun project(projectId: String, accessToken: String): CloudProjectDocument
    suspend fun push(projectId: String, body: CloudPush, accessToken: String): CloudProjectSummary
    /**
     * Assets are addressed by a sha256 string, not by a project id.
     */
    suspend fun uploadAsset(sha256: String, data: ByteArray, accessToken: String)
    suspend fun missingAssets(hashes: List<String>, accessToken: String): List<String>
    suspend fun downloadAsset(sha256: String, accessToken: String): ByteArray
    suspend fun delete(projectId: String, accessToken: String)
}

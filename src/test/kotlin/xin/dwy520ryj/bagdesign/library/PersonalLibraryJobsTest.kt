package xin.dwy520ryj.bagdesign.library

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub
import stubs.FREE_QUOTAS
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.account.signIn
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.assembly.PartLibrary
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.designintent.PhotoPreparation
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.sync.CloudSyncClient
import xin.dwy520ryj.bagdesign.waitFor

/**
 * My logos and parts, and the rules under them, through the models that LogoStudioView, PartStudioView and
 * PersonalLibraryViews call: the logo and part libraries and the library sync, against the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PersonalLibraryJobsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val folder = TemporaryFolder()

    private val tag = UUID.randomUUID().toString().take(8)
    private lateinit var session: EngineSession
    private lateinit var parts: PartLibrary
    private lateinit var logos: LogoLibrary
    private lateinit var sync: LibrarySyncModel

    /** One device's libraries (in [dir]) and its library sync, on the session's account. */
    private fun device(dir: String): Triple<PartLibrary, LogoLibrary, LibrarySyncModel> {
        val root = File(folder.root, dir)
        val parts = PartLibrary.makeForTest(File(root, "parts.json")) { name ->
            if (name == "part-types") JSONValue.parse(PART_TYPES) else JSONValue.Null
        }
        val logos = LogoLibrary.make(File(root, "logos"))
        val defaults = session.context.getSharedPreferences("library-$tag-$dir", Context.MODE_PRIVATE)
        return Triple(parts, logos, LibrarySyncModel(session.account, CloudSyncClient(session.environment), null, session.environment, parts, logos, defaults))
    }

    @Before
    fun setUp() {
        session = startedSession()
        device("a").let { (p, l, s) -> parts = p; logos = l; sync = s }
    }

    private fun signIn() {
        signIn(session, backend, "library-$tag@library.test")
    }

    /** A pass asked for while one runs (setEnabled starts one) only marks a rerun, so this waits for the model to settle. */
    private fun syncNow(model: LibrarySyncModel) {
        await { model.syncNow() }
        waitFor { !model.syncing }
    }

    /** The account's library in the stand-in: item id → name. */
    private fun cloud(): Map<String, String> =
        BackendStub.backend.library[session.account.session!!.accountId.toString()].orEmpty()
            .mapValues { (_, record) -> record["name"].toString().trim('"') }

    private fun logoPNG(): ByteArray = LogoRenderer.png(LogoComposition.default())!!

    private fun jpeg(side: Int, quality: Int): ByteArray {
        val random = Random(7)
        val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        for (y in 0 until side) for (x in 0 until side) bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)))
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
    }

    @Test
    fun composeALogoAndSaveIt() {
        // A text layer the way the composer's 文字 button adds it, over the default composition.
        val text = LogoLayer(id = "t", kind = "text", text = "小鱼", font = "rounded", bold = true, fill = "#2B2118",
            center = listOf(0.5, 0.8), size = listOf(0.5, 0.2), rotation = 0.0)
        val composition = LogoComposition.default().let { it.copy(layers = it.layers + text) }
        composition.validate()
        val saved = logos.save("小鱼工作室圆章", LogoRenderer.png(composition)!!, composition, "compose")
        assertEquals(listOf("小鱼工作室圆章"), logos.logos.map { it.name })
        assertEquals(composition, logos.logo(saved.id)!!.composition)
        assertNotNull(logos.image(saved))
    }

    @Test
    fun makeALogoFromAPhoto() {
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            Canvas(this).drawCircle(200f, 150f, 50f, Paint().apply { color = Color.rgb(140, 90, 43) })
        }
        val cropped = PhotoPreparation.prepared(photo, listOf(0.25, 0.0, 0.5, 1.0), 1024)!!
        assertEquals(200 to 300, cropped.width to cropped.height)
        // 去除背景 trims to the circle and clears the corners; with it off the crop stays whole.
        val cut = LogoPhotoProcessor.process(cropped, true)
        assertTrue(cut.width in 98..102 && cut.height in 98..102)
        assertEquals(0, Color.alpha(cut.getPixel(0, 0)))
        assertEquals(255, Color.alpha(cut.getPixel(cut.width / 2, cut.height / 2)))
        assertEquals(200, LogoPhotoProcessor.process(cropped, false).width)
        val png = ByteArrayOutputStream().also { cut.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val saved = logos.save("照片 Logo", png, null, "photo")
        assertEquals("photo", logos.logo(saved.id)!!.origin)
    }

    @Test
    fun manageMyLogos() {
        signIn()
        sync.setEnabled(true)
        val first = logos.save("圆章", logoPNG(), LogoComposition.default(), "compose")
        val copy = logos.duplicate(first.id)
        logos.rename(first.id, "方章")
        syncNow(sync)
        assertEquals(mapOf(first.id to "方章", copy.id to "圆章 副本"), cloud())
        // Deleting a synced logo queues its cloud copy for deletion; the next pass removes it.
        logos.delete(copy.id)
        assertEquals(setOf(copy.id), sync.pendingDeletes)
        syncNow(sync)
        assertEquals(mapOf(first.id to "方章"), cloud())
        assertEquals(listOf("方章"), logos.logos.map { it.name })
        assertTrue(sync.pendingDeletes.isEmpty())
        // A name at the 40-character limit is shortened to make room for 副本.
        val long = logos.save("字".repeat(40), logoPNG(), null, "compose")
        assertEquals("字".repeat(37) + " 副本", logos.duplicate(long.id).name)
    }

    @Test
    fun createAndEditAPersonalPart() {
        val official = parts.official.single()
        val reference = jpeg(32, 80)
        val created = parts.save(official.copy(title = "我的肩带"), reference)
        assertTrue(created.key.startsWith("diy."))
        assertEquals("strap.plain", parts.official.single().key)
        assertEquals(reference.toList(), parts.personal.single().referenceBytes()!!.toList())
        // Saving under the same key edits it in place.
        parts.save(created.copy(title = "我的宽肩带"), null)
        assertEquals(listOf(created.key to "我的宽肩带"), parts.personal.map { it.variant.key to it.variant.title })
    }

    @Test
    fun manageMyParts() {
        signIn()
        sync.setEnabled(true)
        val original = parts.save(parts.official.single().copy(title = "链条"), null)
        syncNow(sync)
        // 复制 saves the variant under the key "official.copy", which the library replaces with a new diy key.
        val copy = parts.save(original.copy("official.copy", "${original.title} 副本"), null)
        assertTrue(copy.key.startsWith("diy.") && copy.key != original.key)
        parts.delete(original.key)
        syncNow(sync)
        assertEquals(mapOf(copy.key to "链条 副本"), cloud())
        assertEquals(listOf("链条 副本"), parts.personal.map { it.variant.title })
    }

    @Test
    fun syncMyPartsAndLogosAcrossDevices() {
        val logo = logos.save("同步章", logoPNG(), LogoComposition.default(), "compose")
        val part = parts.save(parts.official.single().copy(title = "同步扣"), jpeg(32, 80))
        // Signed out the switch stays off and nothing is stored.
        sync.setEnabled(true)
        assertFalse(sync.enabled)
        signIn()
        sync.setEnabled(true)
        syncNow(sync)
        assertEquals(setOf(logo.id, part.key), cloud().keys)
        assertNull(sync.lastError)
        assertTrue(sync.usage!!.usedBytes > 0)
        assertFalse(logos.logo(logo.id)!!.dirty!!)
        // Another device of the same account pulls both.
        val (otherParts, otherLogos, otherSync) = device("b")
        otherSync.setEnabled(true)
        syncNow(otherSync)
        assertEquals(listOf("同步章"), otherLogos.logos.map { it.name })
        assertEquals(part.key to "同步扣", otherParts.personal.single().let { it.variant.key to it.variant.title })
        assertEquals(parts.personal.single().referenceJPEG, otherParts.personal.single().referenceJPEG)
    }

    @Test
    fun quotaExceededStopsThePassUntilThereIsRoom() { // LibrarySyncModel.pass: QUOTA_EXCEEDED → quotaBlocked
        signIn()
        val logo = logos.save("小章", logoPNG(), null, "compose")
        val reference = jpeg(200, 95)
        parts.save(parts.official.single().copy(title = "大图部件"), reference)
        // Room for the logo but not for the part's photo: the part's refusal skips the logo too.
        val quota = logos.png(logo)!!.size + 8_192L
        assertTrue(reference.size > quota)
        val saved = FREE_QUOTAS.getValue("cloud-storage-bytes")
        FREE_QUOTAS["cloud-storage-bytes"] = quota
        try {
            sync.setEnabled(true)
            syncNow(sync)
            assertEquals("云空间已满", sync.lastError)
            assertTrue(cloud().isEmpty())
            assertTrue(logos.logo(logo.id)!!.dirty!!)
        } finally {
            FREE_QUOTAS["cloud-storage-bytes"] = saved
        }
        // The next pass starts unblocked and, with room again, pushes both and clears the error.
        syncNow(sync)
        assertNull(sync.lastError)
        assertEquals(2, cloud().size)
    }

    @Test
    fun logoLibraryLimits() {
        val png = logoPNG()
        fun refused(expected: String, save: () -> Unit) =
            assertEquals(expected, runCatching(save).exceptionOrNull()?.message)
        refused("名称需为 1–40 个字，且不能换行") { logos.save(" ", png, null, "compose") }
        refused("名称需为 1–40 个字，且不能换行") { logos.save("字".repeat(41), png, null, "compose") }
        refused("名称需为 1–40 个字，且不能换行") { logos.save("两\n行", png, null, "compose") }
        refused("图片需为 PNG，且不超过 2 MB") { logos.save("假图", jpeg(32, 80), null, "compose") }
        refused("图片需为 PNG，且不超过 2 MB") { logos.save("大图", png.copyOf(LogoLibrary.maxPngBytes + 1), null, "compose") }
        val layer = LogoComposition.default().layers.first()
        refused("图层最多 20 个") { logos.save("多层", png, LogoComposition(List(21) { layer }), "compose") }
        assertTrue(logos.logos.isEmpty())
        // 100 logos at most: a new one is refused, overwriting one of them is not.
        val first = logos.save("章 0", png, null, "compose")
        repeat(99) { logos.save("章 ${it + 1}", png, null, "compose") }
        refused("Logo 最多 100 个，请删除后再保存") { logos.save("章 100", png, null, "compose") }
        refused("Logo 最多 100 个，请删除后再保存") { logos.duplicate(first.id) }
        logos.save("新章 0", png, null, "compose", id = first.id)
        assertEquals(100, logos.logos.size)
        assertEquals("新章 0", logos.logo(first.id)!!.name)
        // So is a 101st from the cloud, and the library still reads back whole.
        refused("Logo 最多 100 个，请删除后再保存") { logos.upsertFromCloud(first.copy(id = "logo.cloud"), png) }
        assertEquals(100, LogoLibrary.make(File(folder.root, "a/logos")).logos.size)
    }

    @Test
    fun partLibraryLimits() {
        repeat(100) { parts.save(parts.official.single().copy(title = "部件 $it"), null) }
        // A 101st part from the cloud is refused, so the library still reads back whole.
        val cloudPart = parts.personal.first().let { it.copy(variant = it.variant.copy(key = "diy.cloud")) }
        assertEquals("个人部件最多 100 个", runCatching { parts.upsertFromCloud(cloudPart) }.exceptionOrNull()?.message)
        assertEquals(100, device("a").first.personal.size)
    }

    private companion object {
        /** A one-entry official part catalogue; the app's own `part-types.json` asset belongs to the part library (assembly). */
        const val PART_TYPES = """{"types":[{"key":"strap.plain","title":"肩带","part":"strap","featureKey":"plain","description":"","parameters":{}}]}"""
    }
}

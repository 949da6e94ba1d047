// The local stand-in of Steam that the JavaSteam stand-in classes are backed by (not a JavaSteam
// class): the folder named by the system property steam.standin.dir, its accounts and refresh
// tokens, the process-wide set of owned apps, and the worker threads the stand-in answers on.
package `in`.dragonbra.javasteam.standin

import `in`.dragonbra.javasteam.base.IPacketMsg
import `in`.dragonbra.javasteam.enums.EMsg
import `in`.dragonbra.javasteam.enums.EResult
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Properties
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32

object StandIn {
    /** System property naming the stand-in folder; unset or missing folder = Steam unreachable. */
    const val DIR_PROPERTY = "steam.standin.dir"

    /**
     * App ids Steam's store reports as owned, for every account. Starts empty and nothing in the
     * stand-in or the app fills it: only test code adds to it (`StandIn.ownedApps += 2478970`).
     */
    @JvmField
    val ownedApps: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /**
     * Test hook, null unless a test sets it: called with the account's stats file just before a
     * ClientStoreUserStats2 is checked, so a test can change the file and make the sent crcStats stale.
     */
    @Volatile
    @JvmField
    var beforeStatsStore: ((File) -> Unit)? = null

    /** The stand-in folder, or null when Steam can't be reached. */
    fun folder(): File? = System.getProperty(DIR_PROPERTY)?.let(::File)?.takeIf { it.isDirectory }

    internal val pool: ExecutorService = Executors.newCachedThreadPool { task ->
        Thread(task, "steam-standin").apply { isDaemon = true }
    }

    internal fun <T> async(work: () -> T): CompletableFuture<T> = CompletableFuture.supplyAsync(work, pool)

    /** One `<folder>/accounts/<name>.properties` file. */
    internal class Account(val name: String, val password: String, val guardCode: String?, val steamId: Long)

    private val NAME = Regex("[a-z0-9_]{1,64}")
    private const val INDIVIDUAL_BASE = 76561197960265728L
    private val random = SecureRandom()

    internal fun account(dir: File, name: String?): Account? {
        val key = name?.trim()?.lowercase()?.takeIf(NAME::matches) ?: return null
        val file = File(dir, "accounts/$key.properties").takeIf { it.isFile } ?: return null
        val p = Properties().apply { file.reader().use(::load) }
        return Account(
            key, p.getProperty("password", ""),
            p.getProperty("guard_code")?.trim()?.takeIf { it.isNotEmpty() },
            p.getProperty("steam_id")?.trim()?.toLongOrNull()
                ?: (INDIVIDUAL_BASE + (crc32(key.toByteArray()) and 0x7fffffff)),
        )
    }

    internal fun accountBySteamId(dir: File, steamId: Long): Account? =
        File(dir, "accounts").listFiles { f -> f.name.endsWith(".properties") }.orEmpty()
            .firstNotNullOfOrNull { f -> account(dir, f.name.removeSuffix(".properties"))?.takeIf { it.steamId == steamId } }

    /** Issues a random refresh token, kept as `<token> <expires unix time> <device>` in `tokens/<account>`. */
    @Synchronized
    internal fun issueToken(dir: File, account: Account, device: String?, persistent: Boolean): String {
        val token = randomHex(32)
        val expires = System.currentTimeMillis() / 1000 + if (persistent) 180L * 86400 else 86400L
        File(dir, "tokens").mkdirs()
        File(dir, "tokens/${account.name}").appendText("$token $expires ${device.orEmpty()}\n")
        return token
    }

    /** OK for a token listed for [account] and not yet expired; AccessDenied or Expired otherwise. */
    internal fun checkToken(dir: File, account: Account, token: String?): EResult {
        val line = File(dir, "tokens/${account.name}").takeIf { it.isFile }?.readLines()
            ?.map { it.trim().split(' ', limit = 3) }?.firstOrNull { it[0] == token && !token.isNullOrEmpty() }
            ?: return EResult.AccessDenied
        val expires = line.getOrNull(1)?.toLongOrNull() ?: return EResult.Expired
        return if (expires > System.currentTimeMillis() / 1000) EResult.OK else EResult.Expired
    }

    internal fun randomHex(bytes: Int): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    internal fun randomId(): Long = random.nextLong() and Long.MAX_VALUE

    internal fun crc32(bytes: ByteArray): Long = CRC32().apply { update(bytes) }.value

    internal fun sha1(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(bytes)

    internal fun sha1(file: File): ByteArray {
        val digest = MessageDigest.getInstance("SHA-1")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = input.read(buf); if (n < 0) break; digest.update(buf, 0, n) }
        }
        return digest.digest()
    }

    /** Writes through a hidden `.name.part` file and a rename, so readers never see half a file. */
    internal fun writeAtomically(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        val part = File(file.parentFile, ".${file.name}.part")
        part.writeBytes(bytes)
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}

/** A message the stand-in delivers to ClientMsgHandlers, carrying its built protobuf-shaped body. */
internal class PacketMsg(override val msgType: EMsg, val body: Any) : IPacketMsg

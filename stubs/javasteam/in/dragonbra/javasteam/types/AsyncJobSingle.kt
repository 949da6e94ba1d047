// Stand-in for JavaSteam's AsyncJobSingle (backed by the local Steam stand-in): the pending
// answer of a request to the stand-in, as a CompletableFuture.
package `in`.dragonbra.javasteam.types

import java.util.concurrent.CompletableFuture

class AsyncJobSingle<T> internal constructor(private val future: CompletableFuture<T>) {
    fun toFuture(): CompletableFuture<T> = future
}

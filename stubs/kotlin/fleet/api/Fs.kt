// Stand-in for the host editor's API, for the keymap plug-in: paths, file results and the local file system.
package fleet.api

import fleet.common.document.reloadChangedDocuments
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable

@Serializable
data class ProtocolPath(val segments: List<String>) {
  fun parent(): ProtocolPath? = if (segments.isEmpty()) null else ProtocolPath(segments.dropLast(1))
  fun endsWith(tail: Array<String>): Boolean = segments.takeLast(tail.size) == tail.toList()
  override fun toString() = "/" + segments.joinToString("/")
  internal fun nio(): Path = Path.of(if (File.separatorChar == '/') toString() else segments.joinToString("/"))

  companion object {
    fun of(path: String) = ProtocolPath(path.replace('\\', '/').split('/').filter { it.isNotEmpty() })
  }
}

@Serializable
data class FileAddress(val hostId: String, val path: ProtocolPath)

sealed class IOError {
  data class NotFound(val path: String) : IOError()
  data class FileAlreadyExists(val path: String) : IOError()
  data class Other(val message: String) : IOError()
}

sealed class RpcResult<out T> {
  data class Success<T>(val value: T) : RpcResult<T>()
  data class Failure(val error: IOError) : RpcResult<Nothing>()
}

fun RpcResult<*>.errorOrNull(): IOError? = (this as? RpcResult.Failure)?.error

fun ioException(error: IOError): IOException = when (error) {
  is IOError.NotFound -> NoSuchFileException(error.path)
  is IOError.FileAlreadyExists -> FileAlreadyExistsException(error.path)
  is IOError.Other -> IOException(error.message)
}

fun <T> RpcResult<T>.unwrap(): T = when (this) {
  is RpcResult.Success -> value
  is RpcResult.Failure -> throw ioException(error)
}

enum class OpenMode { Write, New }

private inline fun <T> io(f: () -> T): RpcResult<T> = try {
  RpcResult.Success(f())
}
catch (e: NoSuchFileException) {
  RpcResult.Failure(IOError.NotFound(e.file))
}
catch (e: FileAlreadyExistsException) {
  RpcResult.Failure(IOError.FileAlreadyExists(e.file))
}
catch (e: IOException) {
  RpcResult.Failure(IOError.Other(e.toString()))
}

/** The local file system, over the real disk. */
class FsApi {
  suspend fun createDirectoryAll(path: ProtocolPath): RpcResult<Unit> = io { Files.createDirectories(path.nio()); Unit }
}

suspend fun FsApi.exists(path: ProtocolPath): Boolean = Files.exists(path.nio())

suspend fun FsApi.readFile(path: ProtocolPath): RpcResult<ByteArray> = io { Files.readAllBytes(path.nio()) }

@JvmName("readFileOf")
suspend fun readFile(fs: FsApi, path: ProtocolPath): RpcResult<ByteArray> = fs.readFile(path)

suspend fun FsApi.writeFile(path: ProtocolPath, content: InputStream): RpcResult<Unit> =
  io { Files.copy(content, path.nio(), StandardCopyOption.REPLACE_EXISTING); Unit }

suspend fun FsApi.writeFile(path: ProtocolPath, content: String, openMode: OpenMode = OpenMode.Write): RpcResult<Unit> = io {
  val options = if (openMode == OpenMode.New) arrayOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE) else emptyArray()
  Files.writeString(path.nio(), content, *options); Unit
}

private class Watch(val path: Path) {
  var stamp = stamp(path)
  val signal = Channel<Unit>(Channel.CONFLATED)
}

private val watches = mutableListOf<Watch>()

private fun stamp(p: Path): String? = runCatching { Files.readString(p) }.getOrNull()

/** Emits once at start and after each change of the file on disk that [checkWatchedFiles] sees. */
fun FsApi.watchFile(path: ProtocolPath): Flow<Unit> = flow {
  val w = Watch(path.nio())
  watches += w
  try {
    emit(Unit)
    for (x in w.signal) emit(Unit)
  }
  finally {
    watches -= w
  }
}

/** Signals the watchers of files changed on disk, and reloads the open documents of changed files. */
suspend fun checkWatchedFiles() {
  watches.toList().forEach { w -> stamp(w.path).let { if (it != w.stamp) { w.stamp = it; w.signal.trySend(Unit) } } }
  reloadChangedDocuments()
}

// Stand-in for the host editor's API, for the keymap plug-in: small utilities (OS, text, sets).
package fleet.util

class Os private constructor(val type: Type) {
  enum class Type { MacOS, Windows, Linux, Unknown }

  companion object {
    val INSTANCE: Os = System.getProperty("os.name").lowercase().let { name ->
      Os(when {
        name.startsWith("mac") -> Type.MacOS
        name.startsWith("windows") -> Type.Windows
        name.contains("linux") -> Type.Linux
        else -> Type.Unknown
      })
    }
  }
}

fun ByteArray.decodeToStringUtf8(): String = decodeToString()

operator fun <T : Enum<T>> T.plus(other: T): Set<T> = setOf(this, other)

// Stand-in for the host editor's API, for the keymap plug-in: the host's lenient JSON reader.
package fleet.util.serialization

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

@OptIn(ExperimentalSerializationApi::class)
val lenientJson: Json = Json {
  isLenient = true
  ignoreUnknownKeys = true
  allowTrailingComma = true
  allowComments = true
}

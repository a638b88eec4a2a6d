// Stand-in for the host editor's API, for the keymap plug-in: a document's media type.
package fleet.api.workspace.document

data class MediaType(val type: String, val subtype: String)

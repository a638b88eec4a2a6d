// Stand-in for the host editor's API, for the keymap plug-in: theme keys (the stand-in's theme gives each key its own value).
package noria.model

class ThemeKey<T>(val name: String, val value: T)

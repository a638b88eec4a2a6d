// Stand-in for the host editor's API, for the keymap plug-in: durable calls, which here just run their block.
package fleet.rpc.client

suspend inline fun <T> durable(crossinline f: suspend () -> T): T = f()

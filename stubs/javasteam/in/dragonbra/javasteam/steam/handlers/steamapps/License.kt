// Stand-in for JavaSteam's License, backed by the local Steam stand-in: one owned app of the
// logged-on account, as the licence list carries it.
package `in`.dragonbra.javasteam.steam.handlers.steamapps

class License internal constructor(internal val appId: Int)

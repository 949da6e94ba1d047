// Stand-in for JavaSteam's EOSType (backed by the local Steam stand-in): the client OS type sent
// with SteamApps.notifyGamesPlayed.
package `in`.dragonbra.javasteam.enums

enum class EOSType {
    AndroidUnknown,
}

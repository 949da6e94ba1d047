// Stand-in for JavaSteam's EMsg (backed by the local Steam stand-in): the message types the
// stand-in serves, the user-stats store and its response.
package `in`.dragonbra.javasteam.enums

enum class EMsg {
    ClientStoreUserStats2,
    ClientStoreUserStatsResponse,
}

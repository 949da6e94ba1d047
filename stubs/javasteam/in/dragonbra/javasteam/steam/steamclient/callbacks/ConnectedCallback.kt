// Stand-in for JavaSteam's ConnectedCallback, backed by the local Steam stand-in: posted when
// SteamClient.connect() reached the stand-in folder.
package `in`.dragonbra.javasteam.steam.steamclient.callbacks

class ConnectedCallback internal constructor()

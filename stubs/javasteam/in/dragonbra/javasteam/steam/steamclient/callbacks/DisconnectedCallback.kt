// Stand-in for JavaSteam's DisconnectedCallback, backed by the local Steam stand-in: posted when
// connect() can't reach the stand-in folder, and on disconnect().
package `in`.dragonbra.javasteam.steam.steamclient.callbacks

class DisconnectedCallback internal constructor()

// Stand-in for JavaSteam's LicenseListCallback, backed by the local Steam stand-in: the licences
// of the logged-on account, posted after a successful logon (empty unless an app is owned).
package `in`.dragonbra.javasteam.steam.handlers.steamapps.callback

import `in`.dragonbra.javasteam.steam.handlers.steamapps.License

class LicenseListCallback internal constructor(val licenseList: List<License>)

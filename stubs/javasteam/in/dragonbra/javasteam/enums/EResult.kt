// Stand-in for JavaSteam's EResult (backed by the local Steam stand-in): the result codes the
// stand-in answers with, each with Steam's numeric code, and from(code).
package `in`.dragonbra.javasteam.enums

enum class EResult(val code: Int) {
    Invalid(0),
    OK(1),
    Fail(2),
    NoConnection(3),
    InvalidPassword(5),
    InvalidParam(8),
    FileNotFound(9),
    AccessDenied(15),
    NotLoggedOn(21),
    Expired(27);

    companion object {
        /** The value with [code]; Invalid for a code the stand-in doesn't know. */
        @JvmStatic
        fun from(code: Int): EResult = entries.firstOrNull { it.code == code } ?: Invalid
    }
}

// Stand-in for JavaSteam's KeyValue (backed by the local Steam stand-in): a node of a KeyValues
// tree (the stats schema), with name, value, children and a case-insensitive child lookup.
package `in`.dragonbra.javasteam.types

class KeyValue @JvmOverloads constructor(var name: String? = null, var value: String? = null) {
    val children: MutableList<KeyValue> = ArrayList()

    /** The first child named [key] (any case); an empty KeyValue when there is none. */
    operator fun get(key: String): KeyValue =
        children.firstOrNull { it.name.equals(key, ignoreCase = true) } ?: KeyValue()
}

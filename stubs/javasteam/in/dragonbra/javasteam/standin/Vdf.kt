// Text KeyValues (VDF) reader of the local Steam stand-in (not a JavaSteam class): turns the
// folder's schema files into the KeyValue trees Steam sends.
package `in`.dragonbra.javasteam.standin

import `in`.dragonbra.javasteam.types.KeyValue

internal object Vdf {
    private const val OPEN = "\u0000{"
    private const val CLOSE = "\u0000}"

    /** The top-level pairs of [text]; `//` comments and `[$PLATFORM]` conditions are skipped. */
    fun parse(text: String): List<KeyValue> = pairs(tokens(text), intArrayOf(0))

    private fun pairs(t: List<String>, pos: IntArray): List<KeyValue> {
        val out = mutableListOf<KeyValue>()
        while (pos[0] < t.size) {
            val key = t[pos[0]++]
            if (key == CLOSE) break
            require(key != OPEN) { "KeyValues: '{' without a key" }
            val next = t.getOrNull(pos[0]++) ?: error("KeyValues: no value for '$key'")
            require(next != CLOSE) { "KeyValues: no value for '$key'" }
            out += if (next == OPEN) KeyValue(key).apply { children += pairs(t, pos) } else KeyValue(key, next)
        }
        return out
    }

    private fun tokens(s: String): List<String> {
        val out = ArrayList<String>()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c.isWhitespace() -> i++
                s.startsWith("//", i) -> i = s.indexOf('\n', i).let { if (it < 0) s.length else it }
                c == '{' -> { out += OPEN; i++ }
                c == '}' -> { out += CLOSE; i++ }
                c == '"' -> {
                    val sb = StringBuilder()
                    i++
                    while (i < s.length && s[i] != '"') {
                        if (s[i] == '\\' && i + 1 < s.length) {
                            i++
                            sb.append(when (s[i]) { 'n' -> '\n'; 't' -> '\t'; else -> s[i] })
                        } else sb.append(s[i])
                        i++
                    }
                    i++
                    out += sb.toString()
                }
                else -> {
                    val start = i
                    while (i < s.length && !s[i].isWhitespace() && s[i] !in "{}\"") i++
                    val word = s.substring(start, i)
                    // A bracketed condition is dropped without being evaluated, so the pair it
                    // guards is kept on every platform; Valve's KeyValues reader evaluates such
                    // conditions and skips pairs whose condition is false.
                    if (!(word.startsWith("[") && word.endsWith("]"))) out += word
                }
            }
        }
        return out
    }
}

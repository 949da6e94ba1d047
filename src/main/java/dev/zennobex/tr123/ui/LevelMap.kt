package dev.zennobex.tr123.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.abs

/**
 * Floor cells of one level, with every floor height found per cell, and the
 * minimap pictures built from them.
 */
class LevelMap(
    private val cells: Map<Long, IntArray>,
    val minX: Int,
    val maxX: Int,
    val minZ: Int,
    val maxZ: Int,
) {
    // Current land region (flood fill from the cell under the player),
    // cached per 256-unit height band.
    private var regionKey = Long.MIN_VALUE
    private var regionCache: Map<Long, Int> = emptyMap()

    /**
     * The floor level at cell [cx]+[cz] closest to [y], or null.
     */
    fun nearest(cx: Int, cz: Int, y: Int): Int? {
        val h = cells[key(cx, cz)] ?: return null
        if (h.isEmpty()) return null
        var best = h[0]
        // The strict < keeps the earlier level on a tie.
        for (x in 1..h.lastIndex) if (abs(h[x] - y) < abs(best - y)) best = h[x]
        return best
    }

    // Incremented whenever the region is recomputed.
    var regionVersion = 0
        private set

    fun region(cx: Int, cz: Int, y: Int): Map<Long, Int> {
        // Reuse the cached region while the player stays in the same cell
        // and height band, or stands on one of its cells within tolerance.
        val band = y / 256
        // The band sits in bits 48 and up, above most of cx. Integer division truncates toward
        // zero, so y from -255 to 255 all share band 0, and y = 600 gives band 2.
        val ck = key(cx, cz) xor (band.toLong() shl 48)
        if (ck == regionKey) return regionCache
        // A move onto a cell of the cached region at a matching height only updates regionKey.
        // regionVersion is not bumped, so callers can keep their picture.
        regionCache[key(cx, cz)]?.let {
            if (abs(it - y) <= REGION_TOLERANCE) {
                regionKey = ck
                return regionCache
            }
        }
        // Flood fill from the cell under the player over neighbours whose
        // nearest floor is within tolerance of the current cell's floor.
        val seed = nearest(cx, cz, y)
        // No floor under the player still caches an empty region and bumps the version.
        if (seed == null) {
            regionKey = ck; regionCache = emptyMap(); regionVersion++
            return emptyMap()
        }
        val out = HashMap<Long, Int>()
        val stack = ArrayDeque<Long>()
        out[key(cx, cz)] = seed
        stack.add(key(cx, cz))
        // Safety cap on the size of the fill.
        while (stack.isNotEmpty() && out.size < 30000) {
            val k = stack.removeFirst()
            val h = out[k] ?: continue
            val ncx = (k shr 32).toInt()
            val ncz = k.toInt()
            for ((dx, dz) in NEIGHBOURS) {
                val nx = ncx + dx
                val nz = ncz + dz
                val nk = key(nx, nz)
                if (nk in out) continue
                // Passing h picks the neighbour's level closest to the current cell's floor, so in
                // stacked cells the fill follows the connected level.
                val nh = nearest(nx, nz, h) ?: continue
                if (abs(nh - h) <= REGION_TOLERANCE) {
                    out[nk] = nh
                    stack.add(nk)
                }
            }
        }
        regionKey = ck
        regionCache = out
        regionVersion++
        return out
    }

    /**
     * Result of the isometric view: the bitmap plus the origin and scales
     * needed to place it. Cells outside the region that lie too far above
     * or below the player are skipped.
     */
    class Iso(val bitmap: Bitmap, val originX: Float, val originY: Float, val tile: Float, val heightScale: Float)

    fun renderIso(region: Map<Long, Int>, ly: Int, tile: Float, mc: MapColors): Iso {
        // Vertical screen offset per world unit.
        val hf = 0.80f * tile / SECTOR
        fun sx(tile: Float, x: Float, z: Float) = (x - z) * tile
        /**
         * A larger h is drawn lower on screen and coloured as below, so h grows downward.
         */
        fun sy(tile: Float, ly: Int, hf: Float, x: Float, z: Float, h: Int) = (x + z) * tile / 2 + (h - ly) * hf
        data class Cell(val cx: Int, val cz: Int, val h: Int, val inRegion: Boolean)
        val cs = ArrayList<Cell>()
        for ((k, h) in cells) {
            val cx = (k shr 32).toInt()
            val cz = k.toInt()
            // Region cells use their region height.
            val reg = region[k]
            if (reg != null) { cs.add(Cell(cx, cz, reg, true)); continue }
            // Asymmetric band: far below, only a little above the player;
            // the floor closest to the player wins.
            val h2 = h.filter { (it - ly) in -ISO_ABOVE..ISO_BELOW }.minByOrNull { abs(it - ly) } ?: continue
            cs.add(Cell(cx, cz, h2, false))
        }
        if (cs.isEmpty()) {
            return Iso(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 0f, 0f, tile, hf)
        }
        // Bounds of all top faces plus room for the tallest wall below.
        var l = Float.MAX_VALUE; var r = -Float.MAX_VALUE; var t = Float.MAX_VALUE; var b = -Float.MAX_VALUE
        for (c in cs) {
            l = minOf(l, sx(tile, c.cx.toFloat(), c.cz + 1f))
            r = maxOf(r, sx(tile, c.cx + 1f, c.cz.toFloat()))
            t = minOf(t, sy(tile, ly, hf, c.cx.toFloat(), c.cz.toFloat(), c.h))
            // ISO_DROP * hf leaves room for the full-height wall drawn under cells with no neighbour.
            b = maxOf(b, sy(tile, ly, hf, c.cx + 1f, c.cz + 1f, c.h) + ISO_DROP * hf)
        }
        val pad = 4f
        /**
         * Capped at 4096 px per side, so a large level is clipped at the right and bottom.
         */
        val w = (r - l + pad).toInt().coerceIn(1, 4096)
        val h2 = (b - t + pad).toInt().coerceIn(1, 4096)
        val bmp = Bitmap.createBitmap(w, h2, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        /**
         * Shifts the leftmost and top face edges to pad/2. The caller needs ox and oy to map cells
         * onto the bitmap.
         */
        val ox = pad / 2 - l
        val oy = pad / 2 - t
        canvas.translate(ox, oy)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 1.2f; color = mc.edge
        }
        val path = Path()
        val at = HashMap<Long, Int>(cs.size * 2)
        for (c in cs) at[key(c.cx, c.cz)] = c.h
        val rMin = region.values.minOrNull() ?: ly
        val rMax = region.values.maxOrNull() ?: ly
        // Painter's algorithm: back to front, lower floors first
        // — depth = cx+cz, ties by height.
        fun quad(a: Pair<Float, Float>, b: Pair<Float, Float>, c: Pair<Float, Float>, d: Pair<Float, Float>, col: Int, outlined: Boolean) {
            path.reset(); path.moveTo(a.first, a.second); path.lineTo(b.first, b.second)
            path.lineTo(c.first, c.second); path.lineTo(d.first, d.second); path.close()
            fill.color = col; canvas.drawPath(path, fill)
            if (outlined) canvas.drawPath(path, edge)
        }
        for (c in cs.sortedWith(compareBy({ it.cx + it.cz }, { -it.h }))) {
            val col = if (c.inRegion) {
                // Region: colour by height within the region.
                val f = if (rMax > rMin) (c.h - rMin).toFloat() / (rMax - rMin) else 0f
                lerp(mc.regionHigh, mc.regionLow, f)
            } else {
                val d = c.h - ly
                // Alpha falls from 0.85 to 0.35 at a 6144-unit difference. For example, d = 3072
                // gives 0.6.
                withAlpha(if (d > 0) mc.below else mc.above, 0.85f - (abs(d) / 6144f).coerceIn(0f, 1f) * 0.5f)
            }
            // Corners of the top face at the cell's own height.
            val n = Pair(sx(tile, c.cx.toFloat(), c.cz.toFloat()), sy(tile, ly, hf, c.cx.toFloat(), c.cz.toFloat(), c.h))
            val e = Pair(sx(tile, c.cx + 1f, c.cz.toFloat()), sy(tile, ly, hf, c.cx + 1f, c.cz.toFloat(), c.h))
            val so = Pair(sx(tile, c.cx + 1f, c.cz + 1f), sy(tile, ly, hf, c.cx + 1f, c.cz + 1f, c.h))
            val w = Pair(sx(tile, c.cx.toFloat(), c.cz + 1f), sy(tile, ly, hf, c.cx.toFloat(), c.cz + 1f, c.h))
            // Walls down to the east and south neighbours (full height where none).
            val dhE = ((at[key(c.cx + 1, c.cz)] ?: (c.h + ISO_DROP)) - c.h).coerceAtLeast(0) * hf
            val dhS = ((at[key(c.cx, c.cz + 1)] ?: (c.h + ISO_DROP)) - c.h).coerceAtLeast(0) * hf
            // Walls keep the face's alpha, so faded cells fade their walls too.
            val wallAlpha = (col ushr 24) / 255f
            // Drops walls thinner than half a pixel.
            if (dhE > 0.5f) quad(e, so, Pair(so.first, so.second + dhE), Pair(e.first, e.second + dhE), withAlpha(darken(col, 0.62f), wallAlpha), c.inRegion)
            if (dhS > 0.5f) quad(w, so, Pair(so.first, so.second + dhS), Pair(w.first, w.second + dhS), withAlpha(darken(col, 0.78f), wallAlpha), c.inRegion)
            quad(n, e, so, w, col, outlined = false)
        }
        return Iso(bmp, ox, oy, tile, hf)
    }

    // Top-down view: region cells coloured by height with edges where the
    // region ends; other cells faded by their height difference to the
    // player, with faint lines towards cliffs.
    fun render(region: Map<Long, Int>, ly: Int, px: Int, mc: MapColors): Bitmap {
        val cols = maxX - minX + 1
        val rows = maxZ - minZ + 1
        val bmp = Bitmap.createBitmap((cols * px).coerceAtLeast(1), (rows * px).coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val p = Paint()
        val edge = Paint().apply { color = mc.edge; strokeWidth = (px / 4f).coerceAtLeast(1.5f) }
        val same = Paint().apply { color = mc.faint; strokeWidth = 1f }
        val rMin = region.values.minOrNull() ?: ly
        val rMax = region.values.maxOrNull() ?: ly
        for ((k, cellH) in cells) {
            val cx = (k shr 32).toInt()
            val cz = k.toInt()
            // In the region take its height; elsewhere the floor closest to the player.
            val reg = region[k]
            val h = reg ?: cellH.minByOrNull { abs(it - ly) } ?: continue
            val x = (cx - minX) * px.toFloat()
            // Rows are flipped, so a larger cz is drawn higher. That makes the cz + 1 neighbour
            // the top edge.
            val y = (maxZ - cz) * px.toFloat()
            // A neighbour is a cliff when it has no floor or its nearest
            // floor is more than one step away.
            fun cliff(ncx: Int, ncz: Int): Boolean {
                val nh = nearest(ncx, ncz, h) ?: return true
                return abs(nh - h) > MAX_HEIGHT_STEP
            }
            val f = px.toFloat()
            if (reg != null) {
                val rel = if (rMax > rMin) (h - rMin).toFloat() / (rMax - rMin) else 0f
                p.color = lerp(mc.regionHigh, mc.regionLow, rel)
                canvas.drawRect(x, y, x + f, y + f, p)
                // Edges only against cells outside the region.
                if (!region.containsKey(key(cx, cz + 1))) canvas.drawLine(x, y, x + f, y, edge)
                if (!region.containsKey(key(cx, cz - 1))) canvas.drawLine(x, y + f, x + f, y + f, edge)
                if (!region.containsKey(key(cx - 1, cz))) canvas.drawLine(x, y, x, y + f, edge)
                if (!region.containsKey(key(cx + 1, cz))) canvas.drawLine(x + f, y, x + f, y + f, edge)
            } else {
                // Fade with the height difference to the player.
                val d = h - ly
                // Alpha falls from 0.75 to 0.30 at 6000 units. For example, d = 3000 gives 0.525.
                val a = (abs(d) / 6000f).coerceIn(0f, 1f)
                p.color = withAlpha(if (d > 0) mc.below else mc.above, 0.75f - a * 0.45f)
                canvas.drawRect(x, y, x + f, y + f, p)
                if (cliff(cx, cz + 1)) canvas.drawLine(x, y, x + f, y, same)
                if (cliff(cx, cz - 1)) canvas.drawLine(x, y + f, x + f, y + f, same)
                if (cliff(cx - 1, cz)) canvas.drawLine(x, y, x, y + f, same)
                if (cliff(cx + 1, cz)) canvas.drawLine(x + f, y, x + f, y + f, same)
            }
        }
        return bmp
    }

    companion object {
        fun build(rooms: List<RoomGeometry>): LevelMap {
            val acc = HashMap<Long, MutableList<Int>>()
            var minX = Int.MAX_VALUE; var minZ = Int.MAX_VALUE
            var maxX = Int.MIN_VALUE; var maxZ = Int.MIN_VALUE
            for (rg in rooms) {
                // Integer division converts the room origin to 1024-unit cells.
                val ox = rg.x / SECTOR
                val oz = rg.z / SECTOR
                // Without the outermost ring of cells (the room's walls).
                for (i in 1 until rg.xs - 1) for (j in 1 until rg.zs - 1) {
                    val h = rg.floor(i, j)
                    // Int.MIN_VALUE marks a position with no floor.
                    if (h == Int.MIN_VALUE) continue
                    val cx = ox + i
                    val cz = oz + j
                    // Keep each distinct level per cell: ones within 128
                    // units of a kept level are dropped.
                    val list = acc.getOrPut(key(cx, cz)) { mutableListOf() }
                    // Example: with 0 kept, 100 is dropped and 200 is added. The first height seen
                    // wins.
                    if (list.none { abs(it - h) < 128 }) list.add(h)
                    minX = minOf(minX, cx); maxX = maxOf(maxX, cx)
                    minZ = minOf(minZ, cz); maxZ = maxOf(maxZ, cz)
                }
            }
            return LevelMap(acc.mapValues { it.value.toIntArray() }, minX, maxX, minZ, maxZ)
        }

        /**
         * Packs cx into the high 32 bits and cz into the low 32; masking cz keeps a negative cz
         * from sign-extending over cx, so (k shr 32).toInt() and k.toInt() recover both, e.g.
         * key(1, -1) = 0x1_FFFFFFFF.
         */
        fun key(cx: Int, cz: Int) = cx.toLong() shl 32 or (cz.toLong() and 0xffffffffL)

        // A cell counts as one level if its floor deviates by this many units
        // at most; steeper edges are drawn as cliffs.
        private const val MAX_HEIGHT_STEP = 1024

        // Largest floor difference between neighbouring cells of one region.
        private const val REGION_TOLERANCE = 768

    }
}

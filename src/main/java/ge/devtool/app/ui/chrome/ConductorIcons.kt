/*
 * Draws small vector icons with Compose. An IconDef holds SVG path strings laid out in a 16 by 16
 * box and parses them once; Icon scales those paths to the requested size and paints them in one
 * tint, either filled or stroked. ConductorIcons gathers the app's icon definitions, and each one
 * is built by shape as a single filled path.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Icon art: SVG path data in a 16x16 box, filled or else stroked. */
class IconDef(val filled: Boolean, val paths: List<String>) {
    /**
     * Parsed on first draw and then kept, so every Icon showing this IconDef reuses the same
     * Paths. Even-odd filling turns a subpath lying inside another one into a hole.
     */
    internal val parsed: List<Path> by lazy {
        paths.map { PathParser().parsePathString(it).toPath().apply { fillType = PathFillType.EvenOdd } }
    }
}

/** Draws [def] at [size] in [tint]; [contentDescription] names it for accessibility. */
@Composable
fun Icon(
    def: IconDef,
    contentDescription: String? = null,
    size: Dp = 16.dp,
    tint: Color = LocalContentColor.current,
    modifier: Modifier = Modifier,
) {
    // A null description adds no semantics to the icon.
    val described = if (contentDescription == null) Modifier else Modifier.semantics { this.contentDescription = contentDescription }
    Canvas(modifier.then(described).size(size)) {
        // Scales the 16-unit art to the canvas's smaller side, anchored at the top-left, so it
        // also fits a non-square canvas. At 9.dp and density 2 the factor is 18 / 16 = 1.125, and
        // a stroke's 1.5 width scales with it.
        scale(this.size.minDimension / 16f, pivot = Offset.Zero) {
            def.parsed.forEach { drawPath(it, tint, style = if (def.filled) Fill else Stroke(1.5f)) }
        }
    }
}

private fun shape(path: String) = IconDef(true, listOf(path))

/** The app's icon set. Its art is missing: each icon is a placeholder of one solid shape. */
object ConductorIcons {
    val bolt = shape("M6 2 H14 L10 14 H2 Z")
    val caret = shape("M2 5 H14 L8 12 Z")
    val check = shape("M1.5 4.5 L8 11 L14.5 4.5 V8.5 L8 15 L1.5 8.5 Z")
    val close = shape(
        "M3.4 1.6 L8 6.2 L12.6 1.6 L14.4 3.4 L9.8 8 L14.4 12.6 L12.6 14.4 L8 9.8 L3.4 14.4 L1.6 12.6 L6.2 8 L1.6 3.4 Z",
    )
    val copy = shape("M3 3 H13 V13 H3 Z")
    val device = shape("M5 1 H11 V15 H5 Z")
    val edit = shape("M8 1 L15 8 L8 15 L1 8 Z")
    val globe = shape("M2 8 a6 6 0 1 0 12 0 a6 6 0 1 0 -12 0 Z")
    // Two concentric circles: the even-odd fill cuts out the inner one, which leaves a ring.
    val info = shape("M1.5 8 a6.5 6.5 0 1 0 13 0 a6.5 6.5 0 1 0 -13 0 Z M4.5 8 a3.5 3.5 0 1 0 7 0 a3.5 3.5 0 1 0 -7 0 Z")
    val more = shape("M1 6.5 H15 V9.5 H1 Z")
    val play = shape("M4 2 L14 8 L4 14 Z")
    val plus = shape("M6.5 2 H9.5 V6.5 H14 V9.5 H9.5 V14 H6.5 V9.5 H2 V6.5 H6.5 Z")
    // Seen from Java as a static field rather than through a getter.
    @JvmField
    val Plus = shape("M4.5 2 H11.5 L15 8 L11.5 14 H4.5 L1 8 Z")
    val trash = shape("M2 3 H14 L12 14 H4 Z")
    val warning = shape("M8 1.5 L14.5 14 H1.5 Z")
    private val pentagon = shape("M8 1.5 L14.5 6.2 L12 14 H4 L1.5 6.2 Z")
    private val dome = shape("M2 12 a6 6 0 0 1 12 0 Z")

    fun addProfile() = pentagon

    fun profiles() = dome
}

package ge.devtool.app.ui.chrome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** A dialog's sizes: the one it opens at and the least it may take. */
class DialogGeometry(val defaultSize: DpSize, val minSize: DpSize)

/** How a movable dialog is laid out. */
class DialogPlacement(val geometry: DialogGeometry)

/**
 * A dialog box centred in the window at the placement's default size. [modifier] goes on the
 * layer around the box, so a tap outside the box reaches it and a tap inside never does.
 * [content] gets the modifier for its header: dragging the header moves the box.
 */
@Composable
fun MovableDialogBox(placement: DialogPlacement, modifier: Modifier = Modifier, content: @Composable (Modifier) -> Unit) {
    var offset by remember { mutableStateOf(Offset.Zero) }
    val geometry = placement.geometry
    Box(Modifier.fillMaxSize().then(modifier), contentAlignment = Alignment.Center) {
        Box(
            Modifier.offset { IntOffset(offset.x.roundToInt(), offset.y.roundToInt()) }
                .sizeIn(geometry.minSize.width, geometry.minSize.height)
                .size(geometry.defaultSize)
                .swallowTaps(),
        ) {
            content(Modifier.pointerInput(Unit) { detectDragGestures { change, drag -> change.consume(); offset += drag } })
        }
    }
}

/** Colours of the glass look. */
object GlassFills {
    val rim = Color.White.copy(alpha = 0.12f)
}

/** A translucent fill for the glass look. */
fun Modifier.frostedGlassFill(): Modifier =
    background(Brush.verticalGradient(listOf(Color(0xE61D2027), Color(0xF216181D))))

/** The shadow that lifts a dialog of [shape] off the window. */
fun Modifier.glassLift(shape: Shape): Modifier = shadow(24.dp, shape)

/** Where the segments of one tray sit, so the tray can slide its lens under the selected one. */
@Stable
class LensTrayState {
    internal var tray: LayoutCoordinates? = null
    internal val segments = mutableStateMapOf<Any, Rect>()
}

@Composable
fun rememberLensTrayState(): LensTrayState = remember { LensTrayState() }

/** The tray behind a row of [traySegment]s; its lens slides to the segment of [selected]. */
@Composable
fun Modifier.segmentTray(state: LensTrayState, selected: Any): Modifier {
    val target = state.segments[selected]
    val lens = remember { Animatable(Rect.Zero, Rect.VectorConverter) }
    LaunchedEffect(target) {
        if (target != null) if (lens.value == Rect.Zero) lens.snapTo(target) else lens.animateTo(target)
    }
    return clip(ConductorChromeTokens.shape)
        .background(ConductorChromeTokens.bg0)
        .onPlaced { state.tray = it }
        .drawBehind { drawRoundRect(ConductorChromeTokens.bg3, lens.value.topLeft, lens.value.size, CornerRadius(6.dp.toPx())) }
}

/** One segment of a [segmentTray] under [key]: it tells the tray where it sits and selects on click. */
fun Modifier.traySegment(state: LensTrayState, key: Any, selected: Boolean, onClick: () -> Unit): Modifier =
    onPlaced { segment ->
        val bounds = state.tray?.takeIf { it.isAttached }?.localBoundingBoxOf(segment) ?: return@onPlaced
        if (state.segments[key] != bounds) state.segments[key] = bounds
    }
        .clip(RoundedCornerShape(6.dp))
        .selectable(selected, role = Role.Tab, onClick = onClick)

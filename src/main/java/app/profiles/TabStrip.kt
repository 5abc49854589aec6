/*
 * Works out which horizontal tab slots stay mounted and lays out a clipped, scrollable strip of
 * those slots. visibleRange turns a scroll offset and viewport width into a GridWindow of slot
 * indices, plus indices pinned outside it. TabStrip walks the mounted indices in order, filling
 * gaps with spacers so each slot sits at index times extent, then shifts the whole row left by the
 * controller's offset. Each mounted slot pins its index under a private owner token while it holds
 * focus, and scrolls to it. The slot unpins that token when focus leaves or the slot leaves
 * composition.
 */
package app.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Resolves which slots should stay mounted: the slots covering the viewport widened by
 * [neighbors] on each side, plus the first, last and active slots when they fall outside that range.
 */
fun visibleRange(
    scrollOffset: Float,
    viewportWidth: Float,
    slotExtent: Float,
    itemCount: Int,
    activeIndex: Int?,
    neighbors: Int = 1,
): GridWindow {
    // With no items or a non-positive extent, the window is empty because last (-1) is below first
    // (0).
    if (itemCount <= 0 || slotExtent <= 0f) return GridWindow(0, -1)
    // Example: offset 250, viewport 300, extent 100, 10 items, active 8, neighbors 1 gives first =
    // 2 - 1 = 1 and last = ceil(5.5) - 1 + 1 = 6, so pinned is [0, 8, 9].
    val first = (floor(scrollOffset / slotExtent).toInt() - neighbors).coerceIn(0, itemCount - 1)
    // Coercing from first keeps last at or above first, even when the viewport is narrower than
    // one slot.
    val last = (ceil((scrollOffset + viewportWidth) / slotExtent).toInt() - 1 + neighbors)
        .coerceIn(first, itemCount - 1)
    // Slots kept mounted although they lie outside the range.
    val pinned = listOfNotNull(0, itemCount - 1, activeIndex?.takeIf { it in 0 until itemCount })
        .filter { it !in first..last }
        .distinct()
        .sorted()
    return GridWindow(first, last, pinned)
}

/**
 * Clips to its bounds, shifts its row by the controller's scroll offset and mounts one slot
 * wrapper per listed index; spacers stand in for the slots that are not mounted.
 */
@Composable
fun RowScope.TabStrip(
    state: ScrollSlot,
    showDivider: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    item: @Composable (Int) -> Unit,
) {
    val slots = state.item.indices()

    Box(
        modifier = Modifier.weight(1.0f).fillMaxHeight().clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The offset lambda is remembered per state and runs at placement, so a change in the
        // scroll offset moves the row without rebuilding this lambda.
        val offsetProvider = remember<Density.() -> IntOffset>(state) {
            {
                indicatorOffset(state, this)
            }
        }

        Row(
            modifier = Modifier.wrapContentWidth(Alignment.Start, true).fillMaxHeight().offset(offsetProvider),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // This assumes ascending indices. For slots [0, 5, 6], a 4-extent spacer follows slot
            // 0, so slot 5 still starts at 5 times extent.
            var previousIndex = 0
            for (slot in slots) {
                if (slot > previousIndex) {
                    val spaceGap = state.extent * (slot - previousIndex)
                    Spacer(modifier = Modifier.width(spaceGap))
                }
                // Keying by slot index keeps each slot's remembered owner and focus handler tied
                // to that index when the mounted set changes.
                key(slot) {
                    TabItemHost(state, slot) { item.invoke(slot) }
                }
                previousIndex = slot + 1
            }
            // The trailing content is only added once the last mounted slot reaches state.index.
            if (trailing != null && previousIndex >= state.index) trailing.invoke()
        }
        if (showDivider) {
            Box(
                modifier = Modifier.width(Dp(1.0f)).fillMaxHeight().background(ConductorChromeTokens.border),
            )
        }
    }
}

/** One mounted slot: reports focus changes to the controller and releases its key when it leaves composition. */
@Composable
private fun TabItemHost(
    state: ScrollSlot,
    index: Int,
    content: @Composable () -> Unit,
) {
    // A fresh object per mounted slot acts as its identity in the controller's pin and unpin
    // calls.
    val owner = remember { Any() }

    DisposableEffect(owner) {
        ItemDisposer(
            slot = state,
            key = owner,
        )
    }

    val fillMaxHeight = Modifier.width(state.extent).fillMaxHeight()
    val focusHandler = remember(state, index, owner) {
        { focusState: FocusState -> onFocusChange(state, index, owner, focusState) }
    }

    Box(
        modifier = fillMaxHeight.onFocusChanged(focusHandler),
        contentAlignment = Alignment.TopStart,
        content = { content.invoke() },
    )
}

private fun indicatorOffset(state: ScrollSlot, density: Density): IntOffset {
    // Negating the controller offset moves content left as the offset grows, rounded to whole
    // pixels.
    return IntOffset(-state.controller.offset.roundToInt(), 0)
}

private fun onFocusChange(
    state: ScrollSlot,
    index: Int,
    owner: Any,
    focusState: FocusState,
) {
    // Gaining focus pins the index so it stays mounted, then scrolls to it. Losing focus releases
    // only this slot's token.
    if (focusState.hasFocus) {
        state.controller.pin(index, owner)
        state.scrollToIndex(index)
    } else {
        state.controller.unpin(owner)
    }
}

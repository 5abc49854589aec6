/*
 * Lays out a profile table: a resizable key column on the left holding a lazily built list of key
 * rows, and to its right one value column per RowSlot, all scrolled sideways together. The key
 * column width comes from the shared PanelWidth, clamped to the current maximum width.
 * rememberLayout turns that width and the column count into a single ScrollSlot, which the header,
 * the background lines and every row all read, so their columns line up. Horizontal drags anywhere
 * on the table go to the ScrollController, whose offset and pinned index feed the visible-range
 * state. Row clicks and the rename and delete actions go back out through the LazyListConfig
 * callbacks.
 */
package app.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ActionIconButton
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GapResizeHandle
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.uiId

import kotlin.math.floor

val DefaultKeyColumnWidth: Dp = 280.dp

/**
 * Trailing space after the last value column; it is taken out of the width the columns share and
 * added back to the scrollable content length.
 */
val EdgeInset: Dp = 40.dp

/**
 * Lower bound on each value column; once the even split falls below it, the columns overflow the
 * viewport and must be scrolled.
 */
val MinColumnWidth: Dp = 220.dp

private val HeaderHeight: Dp = 48.dp

private val ItemHeight: Dp = 40.dp

/**
 * When no controller is passed in, the remembered default lives only as long as this call site
 * stays in the composition.
 */
@Composable
fun <R> KeyColumns(
  list: List<RowSlot>,
  config: LazyListConfig<R>,
  modifier: Modifier = Modifier,
  controller: ScrollController = remember { ScrollController() }
) {
  BoxWithConstraints(modifier.fillMaxSize()) {
    KeyColumnsContent(controller, list, config, this)
  }
}

@Composable
private fun <R> KeyColumnsContent(
  controller: ScrollController,
  list: List<RowSlot>,
  config: LazyListConfig<R>,
  scope: BoxWithConstraintsScope
) {
  // PanelWidth is shared state, so the stored width is clamped against this call's maxWidth each
  // time it recomposes.
  val keyColumnWidth = PanelWidth.clampWidth(PanelWidth.width, scope.maxWidth)
  val layout = rememberLayout(controller, list.size, scope.maxWidth, keyColumnWidth)
  // Takes the layout direction into account, so a drag in a right-to-left layout moves the columns
  // the way the finger goes.
  val reverseDirection = ScrollableDefaults.reverseDirection(LocalLayoutDirection.current,
      Orientation.Horizontal, false)
  // The scrollable modifier sits on the whole column, so drags on the header and on the body both
  // move the value columns.
  Column(Modifier
      .fillMaxSize()
      .scrollable(controller.scrollableState, Orientation.Horizontal, reverseDirection = reverseDirection)) {
    KeyHeaderRow(list, layout, config.rowContent)
    Divider()
    // weight(1f) gives the body whatever height is left under the header and divider; ValueBar is
    // placed first so the list rows draw over it.
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
      ValueBar(layout)
      LazyKeyList(list, layout, config)
    }
  }
  // Placed after the Column inside the same BoxWithConstraints, so the handle draws on top of the
  // table.
  ResizeHandle(keyColumnWidth, scope.maxWidth)
}

@Composable
private fun ResizeHandle(keyColumnWidth: Dp, maxWidth: Dp) {
  // The drag callback may be kept across recompositions, so it reads maxWidth through this updated
  // state rather than the value captured when it was created.
  val currentMaxWidth by rememberUpdatedState(maxWidth)
  // Centred on the gap at the right edge of the key column.
  GapResizeHandle(Orientation.Horizontal, { PanelWidth.resizeBy(it, currentMaxWidth) }, uiId(
      Modifier.offset((keyColumnWidth - InsetCards.gap / 2f)), "profiles.keyColumn.edge"))
}

@Composable
private fun rememberLayout(
  controller: ScrollController,
  columnCount: Int,
  maxWidth: Dp,
  keyColumnWidth: Dp
): ScrollSlot {
  val density = LocalDensity.current
  // Space right of the key column, split evenly but never narrower than MinColumnWidth.
  val available = maxWidth - keyColumnWidth - EdgeInset
  val perColumn = if (columnCount == 0) available else available / columnCount.toFloat()
  // Floored to whole pixels. For example, at density 1 with maxWidth 1000dp and the key column at
  // 280dp, available is 680dp: three columns get 226px each, while five columns would get 136dp
  // each and are raised to 220px.
  val columnPx = floor(density.run { maxOf(MinColumnWidth, perColumn).toPx() })
  val viewportPx = density.run { (maxWidth - keyColumnWidth).toPx() }
  // With the numbers above, three columns give 678 + 40 = 718px of content against a 720px
  // viewport, so the value passed below is -2. Five columns give 1140 - 720 = 420px of scroll.
  // With zero columns, only the inset counts, and the value is 40 - 720.
  val contentPx = columnPx * columnCount + density.run { EdgeInset.toPx() }
  // Tell the controller how far the columns can scroll.
  SideEffect { controller.setMaxOffset(contentPx - viewportPx) }
  // The derived state only reads the controller's offset and pinned index. The geometry values are
  // captured by the lambda, so they are remember keys, which rebuilds the derived state whenever
  // the geometry changes.
  val state = remember(controller, columnPx, viewportPx, columnCount) {
    derivedStateOf {
      visibleRange(controller.offset, viewportPx, columnPx, columnCount, controller.pinnedIndex)
    }
  }
  return remember(controller, state, columnPx, viewportPx, columnCount, density, keyColumnWidth) {
    ScrollSlot(keyColumnWidth, density.run { columnPx.toDp() }, EdgeInset, columnCount, controller, state, columnPx,
        viewportPx)
  }
}

@Composable
private fun KeyHeaderRow(
  list: List<RowSlot>,
  layout: ScrollSlot,
  leading: @Composable RowScope.() -> Unit
) {
  // The header uses the same split as the rows: a strip as wide as layout.offset for the leading
  // content, then one cell per column.
  Row(Modifier.fillMaxWidth().height(HeaderHeight)) {
    Row(Modifier.width(layout.offset).fillMaxHeight().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically) {
      leading()
    }
    TabStrip(layout,
        showDivider = true, { DividerBox() }) { i ->
      KeyRowItem(list, layout, i)
    }
  }
}

@Composable
private fun <R> LazyKeyList(
  list: List<RowSlot>,
  layout: ScrollSlot,
  config: LazyListConfig<R>
) {
  val state = rememberLazyListState()
  // Index of the footer item: it follows the items and the empty-list placeholder.
  val count = config.items.size + (if (config.items.isEmpty()) 1 else 0)
  // Runs again only when isEnabled changes. When it turns true, the footer editor is scrolled into
  // view; later changes to the item count do not trigger another scroll.
  LaunchedEffect(config.isEnabled) {
    if (config.isEnabled) state.scrollToItem(count)
  }
  LazyColumn(Modifier.fillMaxSize(), state) {
    buildKeyItems(config, list, layout,
        this)
  }
}

private fun <R> buildKeyItems(
  config: LazyListConfig<R>,
  list: List<RowSlot>,
  layout: ScrollSlot,
  scope: LazyListScope
) {
  scope.items(config.items, key = config.keySelector) { item ->
    KeyItem(item, list, layout, config)
  }
  // Lazy list keys must be unique, so keySelector must never return Defaults or Shared.
  if (config.items.isEmpty()) scope.item(Defaults) { KeyLabel(config) }
  scope.item(Shared) { KeyItemContent(config, layout) }
}

@Composable
private fun <R> KeyItemContent(
  config: LazyListConfig<R>,
  layout: ScrollSlot
) {
  config.editor(layout)
}

@Composable
private fun <R> KeyLabel(config: LazyListConfig<R>) {
  Text(config.tag, Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
      color = ConductorChromeTokens.textMuted, maxLines = 1, style = tightTextStyle(12.sp))
}

@Composable
internal fun <R> KeyItem(
  item: R,
  list: List<RowSlot>,
  layout: ScrollSlot,
  config: LazyListConfig<R>
) {
  val selected = config.isSelected(item)
  val source = remember { MutableInteractionSource() }
  // The rename and delete buttons show while the row is hovered or selected.
  val hovered by source.collectIsHoveredAsState()
  Column {
    val background = if (selected) ConductorChromeTokens.accentBg else Color.Transparent
    Row(
      Modifier
          .fillMaxWidth()
          .height(ItemHeight)
          .hoverable(source)
          .background(background)
          .clickable { notifyKeySelected(config,
              item) },
      verticalAlignment = Alignment.CenterVertically
    ) {
      KeyItemBody(item, layout, config, hovered || selected)
      TabStrip(layout) { i ->
        KeyItemRow(layout, config, item, list, i)
      }
    }
    Divider(ConductorChromeTokens.border.copy(alpha = 0.6f))
  }
}

@Composable
private fun <R> KeyItemBody(
  item: R,
  layout: ScrollSlot,
  config: LazyListConfig<R>,
  showActions: Boolean
) {
  Row(Modifier.width(layout.offset).fillMaxHeight().padding(start = 16.dp, end = 4.dp),
      verticalAlignment = Alignment.CenterVertically) {
    Box(Modifier.weight(1f).padding(end = 4.dp), contentAlignment = Alignment.CenterStart) {
      config.boxContent(this, item)
    }
    val selection = config.selection
    // The actions appear only when the config supplies selection callbacks.
    if (selection != null && showActions) {
      ActionIconButton(ConductorIcons.edit, "Rename key",
          onClick = { onRenameKey(config, item, selection) })
      ActionIconButton(ConductorIcons.trash, "Delete key",
          ActionButtonStyle.Danger) { onDeleteKey(config, item, selection) }
    }
  }
}

private fun <R> notifyKeySelected(config: LazyListConfig<R>, item: R): Unit = config.onSelect(item)

private fun <R> onRenameKey(
  config: LazyListConfig<R>,
  item: R,
  selection: TransitionCallbacks<R>
) {
  // The row is selected before the callback runs, so the rename handler always acts on an item
  // that is already selected.
  config.onSelect(item)
  selection.onRename(item)
}

@Composable
private fun ValueBar(layout: ScrollSlot) {
  // A background layer under the list: it draws the column dividers across the full body height,
  // including below the last row.
  Row(Modifier.fillMaxSize()) {
    Box(Modifier.width(layout.offset))
    TabStrip(layout,
      showDivider = true, { DividerBox() }) { i ->
      ValueBarContent(layout, i)
    }
  }
}

@Composable
private fun ValueBarContent(
  layout: ScrollSlot,
  i: Int
) {
  Row(Modifier.fillMaxHeight()) {
    DividerBox()
    // One divider plus extent minus 1dp makes each column exactly extent wide. KeyCell and
    // KeyItemRow keep the same total, which keeps the header, the rows and these lines aligned.
    Box(Modifier.width(layout.extent - 1.dp).fillMaxHeight())
  }
}

@Composable
private fun KeyRowItem(
  list: List<RowSlot>,
  layout: ScrollSlot,
  i: Int
) {
  // The index i comes from TabStrip and must fall within list.
  KeyCell(list[i], layout)
}

@Composable
private fun KeyCell(
  slot: RowSlot,
  layout: ScrollSlot
) {
  Row(Modifier.fillMaxHeight()) {
    DividerBox()
    Column(Modifier.width(layout.extent - 1.dp).fillMaxHeight()) {
      Row(Modifier.weight(1f).fillMaxWidth().padding(start = 12.dp, end = 6.dp),
          horizontalArrangement = Arrangement.spacedBy(7.dp),
          verticalAlignment = Alignment.CenterVertically) {
        slot.content(this)
      }
    }
  }
}

@Composable
private fun <R> KeyItemRow(
  layout: ScrollSlot,
  config: LazyListConfig<R>,
  item: R,
  list: List<RowSlot>,
  i: Int
) {
  // The 1dp start padding leaves room for the background divider line, and the total stays at
  // extent, the same as the header cell.
  Box(Modifier.padding(start = 1.dp).width(layout.extent - 1.dp).fillMaxHeight().padding(horizontal = 12.dp),
      contentAlignment = Alignment.CenterStart) { config.itemContent(this, item, list[i]) }
}

private fun <R> onDeleteKey(
  config: LazyListConfig<R>,
  item: R,
  selection: TransitionCallbacks<R>
) {
  // As with rename, the row is selected before the delete callback runs.
  config.onSelect(item)
  selection.onDelete(item)
}

@Composable
private fun DividerBox() {
  Box(Modifier.width(1.dp).fillMaxHeight().background(ConductorChromeTokens.border))
}

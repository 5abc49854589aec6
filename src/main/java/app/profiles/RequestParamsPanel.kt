package app.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.profiles.SyntaxHighlighter.highlightSyntax
import app.profiles.SyntaxHighlighter.rememberSyntaxTheme
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.uiId

/**
 * The send row: a **Send** button, a selector for the profile it travels with, and
 * one clean status line — running (with the live attempt), finished (status +
 * duration), or nothing yet.
 */
@Composable
fun RowScope.SendRow(
  editor: KeyEditorState,
  sendState: SendState,
  profiles: List<Profile>,
  profileVm: ParamProfileViewModel,
) {
  val scope = rememberCoroutineScope()
  // Resets the send state when this row leaves composition or a different instance arrives, so
  // a stale result does not carry over.
  DisposableEffect(sendState) { onDispose { sendState.reset() } }

  // sendState.profileId holds the chosen profile id; when no profile matches it, nothing is selected and
  // Send stays disabled.
  val selected = profiles.firstOrNull { it.id == sendState.profileId }
  RunStatus(sendState)

  Box(Modifier.weight(1f))
  MutedText("with")
  SelectorField(
    value = selected?.name ?: "Choose",
    items = profiles,
    labelOf = { it.name },
    onSelect = { sendState.profileId = it.id },
    contentDescription = "Profile to send with",
  )
  // Send is enabled only when resolveText() returns null, no run is in progress, a profile is
  // selected and the definition name is not blank.
  ActionButton(
    label = "Send",
    onClick = { sendState.send(scope) { profileId, onAttempt -> profileVm.runTest(profileId, editor.name, onAttempt) } },
    modifier = Modifier.uiId("profiles.params.test"),
    variant = ButtonVariant.Primary,
    icon = ConductorIcons.play,
    enabled = editor.resolveText == null && !sendState.isLoading && selected != null && editor.definition.method.isNotBlank(),
  )
}

/**
 * The response below the send row: the attempts, the failure (if any), then **one row
 * per field** for the index picker to click — or, before anything was sent, a hint to
 * send the request.
 */
@Composable
fun ExtractionPanel(editor: KeyEditorState, sendState: SendState) {
  val result = sendState.result
  // Before any run and while idle, only the hint is shown.
  if (result == null && !sendState.isLoading) {
    MutedText("Send the request, then click the field you want from the response.")
    return
  }
  // Show the per-attempt log while it explains something the status line does
  // not: a failure notice, or several attempts on their way to one response.
  if (result?.body == null || sendState.attempts.size > 1) {
    sendState.attempts.forEach { AttemptRow(it) }
  }
  result?.error?.let { WarningText(it, maxLines = 4) }
  result?.body?.let { FieldList(it, editor.definition.fieldPath) { path -> setFieldPath(editor, path) } }
}

/**
 * What this param reads from a response: the captured path and, when a response is
 * in hand, the value extracted from it. Re-extracts as the field path is edited.
 */
@Composable
fun ExtractedValueRow(editor: KeyEditorState, sendState: SendState) {
  val fieldPath = editor.definition.fieldPath
  val body = sendState.result?.body
  // Re-extracts on every recomposition, so edits to fieldPath show at once; a null value with a
  // body means the path is not in this response.
  val value = body?.let { JsonParser.extract(it, fieldPath) }
  Row(
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    when {
      value != null -> {
        Pill(label = "Value", tone = PillTone.Pass)
        Text(
          "@${editor.name} = $value",
          modifier = Modifier.weight(1f, fill = false),
          color = ConductorChromeTokens.text,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = tightTextStyle(12.sp, FontWeight.SemiBold, fontFamily = AppFonts.mono),
        )
        // An empty fieldPath reads the whole response.
        MutedText(if (fieldPath.isEmpty()) "whole response" else "from $fieldPath")
      }
      body != null -> {
        Pill(label = "No value", tone = PillTone.Warn)
        MutedText("“$fieldPath” isn't in this response. Click a field above.")
      }
      fieldPath.isNotEmpty() -> MutedText("Reads “$fieldPath” from the response. Send to check it.")
      else -> MutedText("The whole response, until you click a field.")
    }
  }
}

/** The single status line: live attempt while running, then final status + timing. */
@Composable
private fun RunStatus(sendState: SendState) {
  val result = sendState.result
  when {
    sendState.isLoading -> {
      // Only an unfinished last attempt counts as live; otherwise the line falls back to
      // "Running…".
      val active = sendState.attempts.lastOrNull()?.takeIf { !it.isFinished }
      // index is zero-based here, so index 0 reads "Attempt 1".
      MutedText(if (active != null) "Attempt ${active.index + 1}…" else "Running…")
    }
    result == null -> Unit
    result.error != null -> Pill(label = "Failed", tone = PillTone.Fail)
    else -> {
      result.attempts.lastOrNull()?.let {
        Pill(label = "${it.outcome.status}", tone = PillTone.Pass)
      }
      // Timing is the sum over all attempts, e.g. 120 ms and 80 ms show "200 ms"; the pill shows
      // only the last attempt's status.
      MutedText("${result.attempts.sumOf { it.outcome.durationMs }} ms")
    }
  }
}

/**
 * One request the run made: its status, label, method and URL, then the attempt
 * number, the error or note, and the timing.
 */
@Composable
private fun AttemptRow(attempt: RunAttempt) {
  val tone = when {
    // A failure outranks "unfinished", so a failed attempt that is still open shows Fail rather
    // than Warn.
    attempt.outcome.status < 0 || !attempt.outcome.succeeded -> PillTone.Fail
    !attempt.isFinished -> PillTone.Warn
    else -> PillTone.Pass
  }
  Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // A negative status has no HTTP code to print, so it reads "Failed".
      Pill(
        label = if (attempt.outcome.status < 0) "Failed" else "${attempt.outcome.status}",
        tone = tone,
      )
      Text(
        attempt.label,
        color = ConductorChromeTokens.text,
        maxLines = 1,
        style = tightTextStyle(12.sp, FontWeight.Bold, fontFamily = AppFonts.mono),
      )
      Text(
        "${attempt.method} ${attempt.url}",
        modifier = Modifier.weight(1f, fill = false),
        color = ConductorChromeTokens.textDim,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = tightTextStyle(11.5.sp, fontFamily = AppFonts.mono),
      )
    }
    Text(
      "attempt ${attempt.index + 1} · ${attempt.outcome.error ?: attempt.note?.takeIf { it.isNotEmpty() } ?: "not found"} · ${attempt.outcome.durationMs} ms",
      color = ConductorChromeTokens.textMuted,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
      style = tightTextStyle(11.sp, fontFamily = AppFonts.mono),
    )
  }
}

/**
 * The response as one line per formatted JSON line, capped at 400 — the
 * click-a-field index picker. Lines that carry a path are clickable.
 */
@Composable
private fun FieldList(json: String, selectedPath: String, onSelect: (String) -> Unit) {
  // Formatting is cached per body and reruns only when the JSON text changes.
  val lines = remember(json) { JsonLineFormatter.format(json) }
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(6.dp))
      .background(ConductorChromeTokens.bg0)
      .border(1.dp, ConductorChromeTokens.borderStrong, RoundedCornerShape(6.dp))
      .padding(vertical = 8.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Renders at most 400 lines, e.g. 1000 formatted lines show 400 plus "… 600 more lines". A
    // line counts as selected only if it has a path equal to selectedPath.
    lines.take(400).forEach { line -> FieldLine(line, line.path != null && line.path == selectedPath, onSelect) }
    if (lines.size > 400) MutedText("… ${lines.size - 400} more lines", modifier = Modifier.padding(horizontal = 10.dp))
  }
}

/**
 * One line of the response, indented and syntax-highlighted. Only lines with a path
 * are hoverable and clickable.
 */
@Composable
private fun FieldLine(line: JsonLine, selected: Boolean, onSelect: (String) -> Unit) {
  // Remembered per line so hover state survives recomposition.
  val interaction = remember { MutableInteractionSource() }
  val hovered by interaction.collectIsHoveredAsState()
  val path = line.path
  val background = when {
    // Selection takes precedence over hover.
    selected -> ConductorChromeTokens.accentBg
    path != null && hovered -> ConductorChromeTokens.bg3
    else -> Color.Transparent
  }
  val syntax = rememberSyntaxTheme()
  val text = "  ".repeat(line.indent) + line.text
  // Highlighting is cached on the indented text and theme.
  val highlighted = remember(text, syntax) { highlightSyntax(text, syntax) }
  // Lines without a path get no hoverable, so hovered stays false and they never highlight or
  // react to clicks.
  val clickable = if (path != null) Modifier.hoverable(interaction).clickable { onSelect(path) } else Modifier
  Text(
    highlighted,
    modifier = Modifier.fillMaxWidth().background(background).then(clickable).padding(horizontal = 10.dp, vertical = 1.dp),
    color = ConductorChromeTokens.textDim,
    overflow = TextOverflow.Ellipsis,
    maxLines = 1,
    style = tightTextStyle(11.5.sp, fontFamily = AppFonts.mono),
  )
}

// --- Actions ---

private fun setFieldPath(editor: KeyEditorState, path: String) {
  // copy replaces only fieldPath and keeps the rest of the definition.
  editor.updateDefinition { it.copy(fieldPath = path) }
}

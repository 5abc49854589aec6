package app.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.TextInputNote
import ge.devtool.app.ui.chrome.tightTextStyle

/** Width of the label cell at the start of each editor row. */
private val LABEL_CELL_WIDTH = 130.dp

/** Editor for a new key of a flow: a key field, one text field per language, and the add actions. */
@Composable
internal fun FlowEditor(
    flow: FlowDraft,
    state: KeyEditState,
    keyError: String?,
    store: ItemStore,
    host: ContentHost,
    modifier: Modifier,
) {
    // A null entries state renders as an empty draft. Every edit writes a copy of this draft back
    // to state.newKeyDraft.
    val draft = state.newKeyDraft ?: TranslationDraft()
    // Reads state.newKeyDraft at click time rather than the captured draft, so Enter or the button
    // commits the latest entries; a null state commits an empty TranslationDraft.
    val onAddKey = { commitEdit(flow, state, state.newKeyDraft ?: TranslationDraft(), store) }
    // Only a draft with content can be cleared.
    val onClear = if (draft == TranslationDraft()) null else { { state.newKeyDraft = null } }
    ScrollableFullHeight(modifier = modifier) {
        IconTitleRow(
            ConductorIcons.globe,
            "Run one flow in every language",
            "Save each text your app shows under a key. Runs fill in the app's language.",
        )
        InsetCard {
            // The table: rows grow down — key first, one per translation language after.
            TableRow(
                first = { KeyHintSlots.hintSlot(this) },
                second = {
                    TextInput(
                        value = draft.key,
                        onValueChange = { s ->
                            state.newKeyDraft = draft.copy(key = s)
                        },
                        modifier = Modifier.weight(1f),
                        placeholder = "welcome",
                        mono = true,
                        isError = keyError != null,
                        onSubmit = onAddKey,
                        onClear = onClear,
                        autoFocus = true,
                    )
                },
            )
            // Each language gets a row. A language with no value yet shows an empty field, and
            // typing adds or replaces only that language's code in values.
            for (lang in flow.languages) {
                TableRow(
                    first = {
                        if (lang.note.isNotBlank()) {
                            // The note sits before the code in the same label cell, so it shares
                            // the fixed width.
                            TextInputNote(lang.note)
                        }
                        Text(
                            text = lang.code,
                            style = tightTextStyle(12.5.sp, FontWeight.Medium),
                            color = ConductorChromeTokens.text,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    },
                    second = {
                        TextInput(
                            value = draft.values[lang.code] ?: "",
                            onValueChange = { s ->
                                state.newKeyDraft =
                                    draft.copy(values = draft.values + (lang.code to s))
                            },
                            modifier = Modifier.weight(1f),
                            placeholder = "Text in ${lang.code}",
                            onSubmit = onAddKey,
                            onClear = onClear,
                        )
                    },
                )
            }
            // Under the table: the name error, or how flows reference the key.
            Box(Modifier.padding(top = 2.dp)) {
                // A non-null keyError is the error text. The same value marks the key field invalid
                // and disables "Add key".
                if (keyError != null) WarningText(keyError) else FlowHint(flow.name, draft.key)
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Enabled only for a non-blank key with no name error.
                ActionButton(
                    label = "Add key",
                    onClick = onAddKey,
                    variant = ButtonVariant.Primary,
                    icon = ConductorIcons.plus,
                    enabled = draft.key.isNotBlank() && keyError == null,
                )
                // The weighted spacer pushes "Add language" to the far end of the row.
                Box(Modifier.weight(1f))
                // Adds the language to this flow, by flow.id.
                ActionButton(
                    label = "Add language",
                    onClick = {
                        showAddLanguage(host, store, flow.id)
                    },
                    icon = ConductorIcons.globe,
                )
            }
        }
    }
}

/** Prompt to add the first language. */
@Composable
internal fun AddLanguagePrompt(
    modifier: Modifier,
    onAdd: () -> Unit,
) {
    ScrollableFullHeight(modifier = modifier) {
        IconTitleRow(
            ConductorIcons.globe,
            "Which languages does your app show?",
            "Add one to start. Each key then holds a text per language.",
        )
        ActionButton(
            label = "Add language",
            onClick = onAdd,
            variant = ButtonVariant.Primary,
            icon = ConductorIcons.globe,
        )
    }
}

/** Get-started prompt. */
@Composable
internal fun GetStartedPrompt(
    modifier: Modifier,
    onStart: () -> Unit,
) {
    ScrollableFullHeight(modifier = modifier) {
        IconTitleRow(
            ConductorIcons.globe,
            "Run one flow in every language",
            "Save each text your app shows under a key.",
        )
        ActionButton(
            label = "Get started",
            onClick = onStart,
            variant = ButtonVariant.Primary,
        )
    }
}

/**
 * Vertically scrolls [content] when it overflows the available height and centers it when it fits.
 */
@Composable
private fun ScrollableFullHeight(
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // BoxWithConstraints is needed only for maxHeight, the viewport height used as the column's
    // minimum.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // verticalScroll gives the column unbounded height, so heightIn(min = maxHeight) keeps it
        // at least as tall as the viewport. That spare height lets CenterVertically center short
        // content, while taller content scrolls. Padding comes after heightIn, so it falls inside
        // that minimum.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = maxHeight)
                    .padding(24.dp),
            verticalArrangement =
                Arrangement.spacedBy(
                    14.dp,
                    Alignment.CenterVertically,
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            content()
        }
    }
}

/** One table row: [first] in a fixed-width label cell, [second] in the rest of the row. */
@Composable
private fun TableRow(
    first: @Composable RowScope.() -> Unit,
    second: @Composable RowScope.() -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed label width lines up the second slots of every row. A long language code is
        // cut by its ellipsis rather than pushing the field.
        Row(
            modifier = Modifier.width(LABEL_CELL_WIDTH),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            first()
        }
        // Runs in the outer row's RowScope, so Modifier.weight(1f) in the field takes the width
        // left after the label cell.
        second()
    }
}

/** Hint under the table: how flows reference the key, as `@name.key`. */
@Composable
private fun FlowHint(name: String, key: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Flows use",
            style = tightTextStyle(11.5.sp),
            color = ConductorChromeTokens.textMuted,
            maxLines = 1,
        )
        // Blank or whitespace-only keys fall back to "key". For example, name "checkout" and key "
        // welcome " give "@checkout.welcome", and an empty key gives "@checkout.key".
        Text(
            text = "@" + name + "." + key.trim().ifEmpty { "key" },
            style = tightTextStyle(11.5.sp, FontWeight.Medium, fontFamily = AppFonts.mono),
            color = ConductorChromeTokens.indigo,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

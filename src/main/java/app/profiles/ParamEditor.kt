/*
 * Builds the Compose editor for one parameter key's request definition: method, URL, headers,
 * body, response field, retry policy and options. rememberParamEntry resolves a key to a
 * KeyEditorState kept in the panel state's entries map, and entryEditor and entrySettings draw
 * that state's current definition. Each edit goes through an update helper that passes a with*
 * function to updateDefinition, and each with* function returns a copied KeyDefinition with one
 * field changed. Body type changes use updateKind instead. Retry edits build a new RetryConfig and
 * hand it back through a callback, and it is then stored the same way.
 */
package app.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.Toggle
import ge.devtool.app.ui.chrome.digitsOnly
import ge.devtool.app.ui.chrome.tightTextStyle

/**
 * Fixed width shared by the numeric retry inputs in intInput.
 */
private val fieldWidth = 56.dp

/**
 * Returns the editor state for [key]'s definition, creating it in the panel state's map
 * when it is missing, and drops entries that have gone stale.
 */
@Composable
fun rememberParamEntry(
    key: String?,
    index: ParamIndex,
    panelState: PanelState,
    viewModel: ParamProfileViewModel
): KeyEditorState? {
    // A null key skips the lookup, and a key the index has no definition for also yields null, so
    // no editor is created.
    val definition = key?.let(index::definitionOf)
    val editor = when {
        // getOrPut reuses the stored editor, so its state outlives recomposition. Only a missing
        // entry gets a new state, whose save callback forwards a definition to the view model
        // under this key.
        key == null || definition == null -> null
        else -> panelState.entries.getOrPut(key) { KeyEditorState(key, definition) { saveRequestDefinition(viewModel, key, it) } }
    }

    // Keyed on editor and definition, this reruns whenever either changes, so a reused editor
    // picks up a definition that changed in the index after the entry was created.
    LaunchedEffect(editor, definition) { if (editor != null && definition != null) editor.applyDefinition(definition) }
    // SideEffect runs after each successful composition, so pruning never changes the map while
    // composition is reading it.
    SideEffect { pruneEntries(panelState, index, key) }
    return editor
}

private fun pruneEntries(
    panelState: PanelState,
    index: ParamIndex,
    currentKey: String?
) {
    // Removing through the map's entry set view deletes those keys from panelState.entries itself.
    // For example, with current key a, b unresolved and c resolved, and all three still defined,
    // only b is removed.
    panelState.entries.entries.removeAll { isStale(index, currentKey, it) }
}

/** An entry is stale once its key has no rule, or when it is not the current key and has no resolved text. */
private fun isStale(
    index: ParamIndex,
    currentKey: String?,
    entry: Map.Entry<String, KeyEditorState>
): Boolean {
    val entryKey = entry.key
    val editor = entry.value
    // The current key is kept even without resolved text, but only while the index still defines
    // it.
    return index.definitionOf(entryKey) == null || (entryKey != currentKey && editor.resolveText == null)
}

/**
 * Used as the save callback of new editor states. It returns the view model's nullable result
 * unchanged.
 */
private fun saveRequestDefinition(
    viewModel: ParamProfileViewModel,
    key: String,
    definition: KeyDefinition
): String? = viewModel.saveRequestDefinition(key, definition)

@Composable
fun entryEditor(editor: KeyEditorState) {
    // Read once per composition. Every control below shows this snapshot, and each change replaces
    // it through the editor, which triggers recomposition.
    val definition = editor.definition

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Method names are already display text, so identity serves as the label function.
        SelectorField(definition.method, RequestHelper.httpMethods, ::identity, { updateMethod(editor, it) }, "Method")
        TextInput(
            value = definition.url,
            onValueChange = { updateUrl(editor, it) },
            modifier = Modifier.weight(1f),
            placeholder = "@baseUrl/path",
            singleLine = true,
            isError = definition.url.isEmpty(),
        )
    }

    // Each section appears only when it has content. Otherwise the row below offers a link to add
    // it.
    if (definition.headers.isNotEmpty()) LabeledSection("Headers") { headersSection(definition, editor, this) }
    if (definition.bodyType != ParamBodyType.None) LabeledSection("Body") { bodySection(definition, editor, this) }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // These links mirror the conditions above, so each option is shown either as a section or
        // as a link, never both.
        if (definition.headers.isEmpty()) ClickableLabel("Add headers") { addHeader(editor) }
        // A new body always starts as JSON.
        if (definition.bodyType == ParamBodyType.None) ClickableLabel("Add body") { selectJsonBody(editor) }
        MutedText("Any field can use @key.")
    }
}

@Composable
fun entrySettings(editor: KeyEditorState) {
    val definition = editor.definition

    LabeledSection("Value") { valueSection(definition, editor, this) }
    LabeledSection("Retry") { retrySection(definition, editor, this) }
    LabeledSection("Options") { optionsSection(definition, editor, this) }
}

@Composable
private fun labeledToggle(
    label: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit
) {
    // The toggle comes before its label, both placed in the caller's row.
    Toggle(checked, onChange)
    Text(label, color = ConductorChromeTokens.text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = tightTextStyle(12.sp, FontWeight.Medium))
}

@Composable
private fun retryEditor(
    retry: RetryConfig,
    onChange: (RetryConfig) -> Unit
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Offers every ParamRetryMode, in enum order.
        segmentedControl(ParamRetryMode.entries, retry.mode, ::retryLabel) { updateRetryMode(onChange, retry, it) }
        // Only UntilEquals needs an expected value, so the text field is shown for that mode
        // alone.
        if (retry.mode == ParamRetryMode.UntilEquals) {
            TextInput(
                value = retry.text,
                onValueChange = { updateRetryText(onChange, retry, it) },
                modifier = Modifier.weight(1f),
                placeholder = "Expected value",
                singleLine = true,
            )
        }
    }

    // With mode Off the numeric fields are hidden, but count and delay keep their values in the
    // config.
    if (retry.mode != ParamRetryMode.Off) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            MutedText("Every")
            intInput(retry.count) { updateRetryCount(onChange, retry, it) }
            MutedText("s, up to")
            intInput(retry.delay) { updateRetryDelay(onChange, retry, it) }
            MutedText("s")
        }
    }

    MutedText(if (retry.mode == ParamRetryMode.Off)
        "One request at run start. A waitForValue step can still poll this key mid-run."
    else "Run start waits for the value before the first step. On timeout the run stops and names this key.")
}

@Composable
private fun intInput(value: Int, onChange: (Int) -> Unit) {
    // remember(value) resets the text buffer whenever the committed number changes. Between
    // changes it holds the raw typed text, which may differ from value, for example while the
    // field is empty.
    val state = remember(value) { mutableStateOf(value.toString()) }
    val text = readText(state)
    // Remembered without keys, so one transformation instance is reused across recompositions.
    val transformation = remember { digitsOnly() }

    TextInput(
        value = text,
        onValueChange = { updateIntField(onChange, value, state, it) },
        modifier = Modifier.width(fieldWidth),
        singleLine = true,
        inputTransformation = transformation,
    )
}

private fun updateIntField(
    onChange: (Int) -> Unit,
    fallback: Int,
    state: MutableState<String>,
    text: String
) {
    // The raw text is stored first so the field shows exactly what was typed. The parse then falls
    // back to the last committed value.
    writeText(state, text)
    onChange(RequestHelper.parseLeadingInt(readText(state), fallback))
}

private fun readText(state: MutableState<String>): String = state.value

private fun writeText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun identity(text: String): String = text

private fun updateRetryText(
    onChange: (RetryConfig) -> Unit,
    retry: RetryConfig,
    text: String
) {
    // Each retry helper copies the whole config with one field changed and reports the new config,
    // so no field is lost.
    onChange(retry.copy(text = text))
}

private fun updateRetryMode(
    onChange: (RetryConfig) -> Unit,
    retry: RetryConfig,
    mode: ParamRetryMode
) {
    onChange(retry.copy(mode = mode))
}

private fun updateRetryCount(onChange: (RetryConfig) -> Unit, retry: RetryConfig, count: Int) {
    onChange(retry.copy(count = count))
}

private fun updateRetryDelay(onChange: (RetryConfig) -> Unit, retry: RetryConfig, delay: Int) {
    onChange(retry.copy(delay = delay))
}

/**
 * The with* helpers each return a copy of the definition with one property replaced. They are used
 * as the transforms passed to updateDefinition.
 */
private fun withMethod(method: String, definition: KeyDefinition): KeyDefinition = definition.copy(method = method)

private fun withUrl(url: String, definition: KeyDefinition): KeyDefinition = definition.copy(url = url)

private fun withHeaders(headers: List<KeyValue>, definition: KeyDefinition): KeyDefinition = definition.copy(headers = headers)

private fun withFields(fields: List<KeyValue>, definition: KeyDefinition): KeyDefinition = definition.copy(fields = fields)

private fun withRetry(retry: RetryConfig, definition: KeyDefinition): KeyDefinition = definition.copy(retry = retry)

private fun withInsecureTls(enabled: Boolean, definition: KeyDefinition): KeyDefinition = definition.copy(insecureTls = enabled)

private fun withHideValue(enabled: Boolean, definition: KeyDefinition): KeyDefinition = definition.copy(hideValue = enabled)

/**
 * The path is trimmed on each keystroke, so " data.token " is stored as "data.token". A typed
 * space at either end is dropped right away.
 */
private fun withResponsePath(responsePath: String, definition: KeyDefinition): KeyDefinition = definition.copy(fieldPath = responsePath.trim())

/**
 * Display labels for the body type segmented control.
 */
private fun bodyLabel(type: ParamBodyType): String = when (type) {
    ParamBodyType.None -> "None"
    ParamBodyType.Json -> "JSON"
    ParamBodyType.Form -> "Form"
}

private fun retryLabel(mode: ParamRetryMode): String = when (mode) {
    ParamRetryMode.Off -> "Off"
    ParamRetryMode.UntilFound -> "Until found"
    ParamRetryMode.UntilEquals -> "Until equals"
}

/**
 * RequestHelper.run brings its members into scope so appendEmpty can be called on the header list.
 */
private fun withEmptyHeader(definition: KeyDefinition): KeyDefinition = definition.copy(headers = RequestHelper.run { definition.headers.appendEmpty() })

/**
 * Each update helper applies one with* transform through the editor's updateDefinition.
 */
private fun updateMethod(editor: KeyEditorState, method: String) {
    editor.updateDefinition { withMethod(method, it) }
}

private fun updateUrl(editor: KeyEditorState, url: String) {
    editor.updateDefinition { withUrl(url, it) }
}

private fun updateResponsePath(editor: KeyEditorState, responsePath: String) {
    editor.updateDefinition { withResponsePath(responsePath, it) }
}

private fun updateHeaders(editor: KeyEditorState, headers: List<KeyValue>) {
    editor.updateDefinition { withHeaders(headers, it) }
}

private fun updateFields(editor: KeyEditorState, fields: List<KeyValue>) {
    editor.updateDefinition { withFields(fields, it) }
}

private fun updateRetry(editor: KeyEditorState, retry: RetryConfig) {
    editor.updateDefinition { withRetry(retry, it) }
}

private fun updateHideValue(editor: KeyEditorState, enabled: Boolean) {
    editor.updateDefinition { withHideValue(enabled, it) }
}

private fun updateInsecureTls(editor: KeyEditorState, enabled: Boolean) {
    editor.updateDefinition { withInsecureTls(enabled, it) }
}

/**
 * A body type change goes to updateKind, not through a with* copy.
 */
private fun updateBodyType(editor: KeyEditorState, type: ParamBodyType) {
    editor.updateKind(type)
}

private fun addHeader(editor: KeyEditorState) {
    editor.updateDefinition(::withEmptyHeader)
}

private fun selectJsonBody(editor: KeyEditorState) {
    editor.updateKind(ParamBodyType.Json)
}

@Composable
private fun headersSection(
    definition: KeyDefinition,
    editor: KeyEditorState,
    scope: ColumnScope
) {
    KeyValueEditor(
        items = definition.headers,
        namePlaceholder = "Header",
        addLabel = "Add header",
        onChange = { updateHeaders(editor, it) },
    )
}

@Composable
private fun bodySection(
    definition: KeyDefinition,
    editor: KeyEditorState,
    scope: ColumnScope
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Offers every ParamBodyType, including None, which removes the body section once it is
        // chosen.
        segmentedControl(ParamBodyType.entries, definition.bodyType, ::bodyLabel) { updateBodyType(editor, it) }
    }

    if (definition.bodyType == ParamBodyType.Json) {
        // JSON text is edited through editJsonBody rather than a definition copy. scopedText, when
        // set, is shown as a warning under it.
        JsonBodyEditor(editor.displayName, editor::editJsonBody)
        editor.scopedText?.let { WarningText(it) }
        MutedText("Paste or type the JSON. Put @key in quotes; \"=@key\" sends it as a number or true / false.")
    } else {
        KeyValueEditor(
            items = definition.fields,
            namePlaceholder = "Field",
            addLabel = "Add field",
            onChange = { updateFields(editor, it) },
        )
    }
}

@Composable
private fun valueSection(
    definition: KeyDefinition,
    editor: KeyEditorState,
    scope: ColumnScope
) {
    // Bound to fieldPath, which withResponsePath trims on every change.
    TextInput(
        value = definition.fieldPath,
        onValueChange = { updateResponsePath(editor, it) },
        placeholder = "data.token",
        singleLine = true,
    )
    MutedText("Field to take from the response. Empty uses the whole response.")
}

@Composable
private fun retrySection(
    definition: KeyDefinition,
    editor: KeyEditorState,
    scope: ColumnScope
) {
    retryEditor(definition.retry) { updateRetry(editor, it) }
}

@Composable
private fun optionsSection(
    definition: KeyDefinition,
    editor: KeyEditorState,
    scope: ColumnScope
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Both toggles write straight into the definition via their update helpers.
        labeledToggle("Hide value", definition.hideValue) { updateHideValue(editor, it) }
        Spacer(Modifier.width(8.dp))
        labeledToggle("Insecure TLS", definition.insecureTls) { updateInsecureTls(editor, it) }
    }

    // These notes describe how the two options are used elsewhere. This screen only stores the
    // flags.
    MutedText("Hide value: shown as \u2022\u2022\u2022\u2022 in run logs and files. Turn off for plain test data.")
    MutedText("Insecure TLS: accepts any certificate. Only for test servers with a self-signed one.")
}

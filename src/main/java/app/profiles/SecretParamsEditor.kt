/*
 * Renders a Compose editor for one secret parameter across several profiles, with a value row and
 * a hosts row for each profile. All rows read one `SecretCells` snapshot collected from the view
 * model. Each row looks up a (profile name, parameter name) pair in that snapshot's sets and maps
 * to choose between an environment pill, a stored marker or an editable field. Edits go back
 * through `saveSecret`, `clearSecret` and `setSecretHosts`, and the view model's next emission
 * redraws the rows. Typed text lives only in remembered local state until it is committed.
 */
package app.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.actionButtonHeight
import ge.devtool.app.ui.chrome.pillControl
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.uiId

/** One secret entry per profile in a scrollable list, followed by a note on where values are kept. */
@Composable
fun renderSecretList(paramName: String, profiles: List<Profile>, viewModel: ParamProfileViewModel) {
    // Each new emission recomposes the list, and `cells.value` is passed down so every entry reads
    // the same snapshot.
    val cells = viewModel.secretCells.collectAsState()
    Column(
        modifier =
            Modifier.uiId("profiles.params.secret")
                .fillMaxWidth()
                .heightIn(max = maxListHeight)
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Keying by `profile.id` ties each entry's remembered drafts to its profile, so reordering
        // or removing profiles does not carry typed text into another entry.
        for (profile in profiles) key(profile.id) { renderSecretEntry(paramName, profile, cells.value, viewModel) }
        Text(
            text = "Stored on this machine only. Sent only to its hosts.",
            color = ConductorChromeTokens.textMuted,
            style = tightTextStyle(fontSize = 11.5.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** A secret entry: the row for the value itself and the row for the hosts it may be sent to. */
@Composable
private fun renderSecretEntry(paramName: String, profile: Profile, cells: SecretCells, viewModel: ParamProfileViewModel) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        renderSecretRow(paramName, profile, cells, viewModel)
        // The pair uses the profile's name rather than its id, matching the key `renderSecretRow`
        // builds for the same `cells` lookups.
        renderHostsRow(profile.name to paramName, cells, viewModel)
    }
}

// A write-only row: the stored value is never shown, only whether one exists.
@Composable
private fun renderSecretRow(paramName: String, profile: Profile, cells: SecretCells, viewModel: ParamProfileViewModel) {
    val key = profile.name to paramName
    // Keyed on profile and parameter, so switching either one starts the field empty again.
    val value = remember(profile.id, paramName) { mutableStateOf("") }
    // Saves a non-empty pasted value and empties the field.
    val commit = {
        if (value.value.isNotEmpty()) {
            viewModel.saveSecret(profile.name, paramName, value.value)
            value.value = ""
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = profile.name,
            modifier = Modifier.width(fieldWidth),
            color = ConductorChromeTokens.text,
            style = tightTextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppFonts.mono),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Branch order matters: a key listed in `fromEnvironment` shows only the pill, even if it
        // is also in `set`.
        when {
            key in cells.fromEnvironment -> Pill("From environment", tone = PillTone.Neutral)
            key in cells.set -> {
                // The stored marker takes the same width as the paste field, so the row keeps its layout.
                renderPillContainer(MaskedValueSlots.maskedSlot)
                // Once the view model drops the key from `set`, the next snapshot falls through to
                // the paste field.
                ActionButton("Clear", onClick = { viewModel.clearSecret(profile.name, paramName) })
            }
            else -> {
                renderPasteField(value.value, { value.value = it }, placeholder = "Paste value", masked = true, onConfirm = commit)
                // `commit` repeats the emptiness check, so pressing Enter in an empty field also
                // does nothing.
                ActionButton("Set", onClick = commit, enabled = value.value.isNotEmpty())
            }
        }

        // The weighted box fills the remaining width even when it is empty, which keeps
        // `CopyableValue` pinned to the row's end.
        Box(modifier = Modifier.weight(1f)) {
            if (key in cells.notSaved) {
                WarningText("Not saved. See the app log.")
            }
        }
        // The variable name derived from profile and parameter, never the value.
        CopyableValue(label = SecretReader.secretVariable(profile.name, paramName), copyDescription = "CI variable")
    }
}

// Row editing the hosts a secret may be sent to.
@Composable
private fun renderHostsRow(key: Pair<String, String>, cells: SecretCells, viewModel: ParamProfileViewModel) {
    val saved = cells.hosts[key].orEmpty()
    // Keyed on `saved` as well as the pair, so a new saved value (for example after
    // `setSecretHosts` takes effect) replaces any draft in progress.
    val draft = remember(key, saved) { mutableStateOf(saved) }
    // Recomputed from the draft on every recomposition; null means the draft passes the check.
    val error = SecretReader.hostError(draft.value)
    // Commit only a valid value that differs from the saved one.
    val commit = {
        if (error == null && draft.value.trim() != saved) {
            viewModel.setSecretHosts(key.first, key.second, draft.value)
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Hosts",
            modifier = Modifier.width(fieldWidth),
            color = ConductorChromeTokens.textMuted,
            style = tightTextStyle(fontSize = 11.5.sp),
            maxLines = 1
        )
        // Only this field passes `onHide`, so hiding a revealed hosts field also commits the
        // draft.
        when {
            key in cells.hostsFromEnvironment -> Pill("From environment", tone = PillTone.Neutral)
            else -> renderPasteField(draft.value, { draft.value = it }, placeholder = "api.example.com", masked = false, onConfirm = commit, onHide = commit)
        }

        Box(modifier = Modifier.weight(1f)) {
            when {
                // Both messages are suppressed when hosts come from the environment, because no
                // field is shown then to act on them.
                error != null && key !in cells.hostsFromEnvironment -> WarningText(error)
                // When a warning shows, this hint is hidden, since the first matching branch wins.
                saved.isEmpty() && key !in cells.hostsFromEnvironment ->
                    Text(
                        text = "Needed to send it",
                        color = ConductorChromeTokens.textFaint,
                        style = tightTextStyle(fontSize = 11.5.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
            }

        }
        CopyableValue(label = SecretReader.hostsVariable(key.first, key.second), copyDescription = "CI variable")
    }
}

/** A fixed-size pill slot with the same width as the paste field. */
@Composable
private fun renderPillContainer(content: @Composable () -> Unit) {
    // Uses the same `controlWidth` as the paste field and the action-button height, so the stored
    // marker occupies the field's exact slot.
    val modifier = Modifier.width(controlWidth).height(actionButtonHeight).pillControl().padding(horizontal = 14.dp)
    Box(modifier = modifier, contentAlignment = Alignment.CenterStart) {
        content()
    }
}

/**
 * Wraps `TextInput` at a fixed width and tracks the reveal flag itself, so `onHide` fires only on
 * a true-to-false change: with `revealed` true, a toggle to false calls `onHide`, then stores
 * false. Turning reveal on never calls it.
 */
@Composable
private fun renderPasteField(value: String, onValueChange: (String) -> Unit, placeholder: String, masked: Boolean, onConfirm: () -> Unit, onHide: (() -> Unit)? = null) {
    // Not keyed, so the flag lasts as long as this call's position in the composition.
    val revealed = remember { mutableStateOf(false) }
    // Calls onHide when the flag turns from true to false.
    val revealToggle: (Boolean) -> Unit = { on ->
        if (revealed.value && !on && onHide != null) onHide()
        revealed.value = on
    }
    // The secret row passes `masked` true and the hosts row passes false.
    TextInput(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.width(controlWidth),
        placeholder = placeholder,
        mono = true,
        sensitive = masked,
        onSubmit = onConfirm,
        onRevealToggle = revealToggle
    )
}

/**
 * Shared by the paste field and the pill slot, so both take the same width.
 */
private val controlWidth = 200.dp

// Cap on the list's height; beyond it the list scrolls.
private val maxListHeight = 280.dp

/**
 * Width of the label column in both rows, so the value and hosts controls line up beneath each
 * other.
 */
private val fieldWidth = 120.dp

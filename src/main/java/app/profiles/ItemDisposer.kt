package app.profiles

import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffect result that drops ownership of an in-use key when its slot leaves composition. */
class ItemDisposer(
    private val slot: ScrollSlot,
    private val key: Any,
) : DisposableEffectResult {
    /**
     * Releases by owner token, matching the token used for claim.
     */
    override fun dispose() {
        slot.controller.unpin(key)
    }
}

package app.profiles

import ge.devtool.app.model.AppProfile

/**
 * Naming rules for param keys, profile names, flow prefixes, languages and apps. Each validator
 * returns a human-readable error, or `null` when the value is acceptable.
 */
object ProfileValidator {

    /** Param keys: letters, digits and `_`, not starting with a digit. */
    private val KEY_PATTERN = Regex("[A-Za-z_][A-Za-z0-9_]*")

    /** Profile names and prefix names: letters, digits, `_` and `-`. */
    private val NAME_PATTERN = Regex("[A-Za-z_][A-Za-z0-9_-]*")

    /**
     * Validates a (trimmed) param key: non-empty, [KEY_PATTERN], and unique among
     * [existingKeys]. [currentKey] is the key being edited — re-saving it is never a
     * duplicate.
     */
    fun validateKey(key: String, existingKeys: Collection<String>, currentKey: String? = null): String? {
        val trimmed = key.trim()
        return when {
            trimmed.isEmpty() -> "Name the key."
            !KEY_PATTERN.matches(trimmed) -> "Use letters, digits and _ only."
            // Keys are compared with case, unlike profile and app names. currentKey is matched
            // against the trimmed key, not the raw input.
            trimmed != currentKey && existingKeys.contains(trimmed) -> "Key “$trimmed” already exists."
            else -> null
        }
    }

    /** Validates a profile name: non-empty, NAME_PATTERN, unique among [profiles] by name. */
    fun validateProfileName(name: String, profiles: List<Profile>, currentId: String?): String? {
        val trimmed = name.trim()
        return when {
            trimmed.isEmpty() -> "Name the profile."
            !NAME_PATTERN.matches(trimmed) -> "Use letters, digits, _ and - only."
            // Passing currentId skips the profile being edited. Names must start with a letter or
            // _, so "2x" and "-x" fail.
            profiles.any { it.id != currentId && it.name.equals(trimmed, ignoreCase = true) } ->
                "Profile “$trimmed” already exists."
            else -> null
        }
    }

    /** Validates an app: a display [name] (non-empty, unique among [apps]) and at least one
     *  platform identifier ([androidPackage] or [iosBundleId]). */
    fun validateAppName(
        name: String,
        androidPackage: String,
        iosBundleId: String,
        apps: List<AppProfile>,
        currentId: String? = null,
    ): String? {
        val trimmed = name.trim()
        return when {
            trimmed.isEmpty() -> "Name the app."
            // This runs before the platform rule, so a duplicate name is reported first even when
            // both identifiers are blank.
            apps.any { it.id != currentId && it.name.equals(trimmed, ignoreCase = true) } ->
                "App “$trimmed” already exists."
            androidPackage.isBlank() && iosBundleId.isBlank() ->
                "Add an Android package or an iOS bundle ID."
            else -> null
        }
    }

    /** Strips a leading `@` (the flow-reference form) so `param.@cs` and `param.cs` both store `cs`. */
    fun normalizePrefix(prefix: String): String = prefix.trim().removePrefix("@").trim()

    /** A valid prefix name (after [normalizePrefix]): non-empty, NAME_PATTERN, not the reserved
     *  `profile` name, and unique among other flows' [FlowDraft.prefix]. */
    fun validatePrefix(prefix: String, flows: List<FlowDraft>, currentId: String?): String? {
        val normalized = normalizePrefix(prefix)
        return when {
            normalized.isEmpty() -> "Name the prefix."
            !NAME_PATTERN.matches(normalized) -> "Use letters, digits, _ and - only."
            normalized == "profile" -> "“@$normalized” is reserved for param profiles."
            // Other flows' prefixes are only trimmed here and are compared with case.
            flows.any { it.id != currentId && it.prefix.trim() == normalized } ->
                "Prefix “@$normalized” is already used."
            else -> null
        }
    }

    /** A valid, unique language for [flow]: non-empty, not already added — by name or by the
     *  code it maps to ([LanguageCodes]). */
    fun validateLanguage(name: String, flow: FlowDraft): String? {
        val trimmed = name.trim()
        val code = LanguageCodes.codeFor(trimmed)
        return when {
            trimmed.isEmpty() -> "Name the language."
            flow.languages.any { it.name.equals(trimmed, ignoreCase = true) } -> "“$trimmed” is already added."
            // A blank code skips this check, so a language without a code is only checked by name.
            code.isNotBlank() && flow.languages.any { it.code.equals(code, ignoreCase = true) } ->
                "Code “$code” is already used."
            else -> null
        }
    }

    /**
     * Unlike the validators, this does no trimming, so pass an already trimmed name.
     */
    fun isValidName(name: String): Boolean = NAME_PATTERN.matches(name)
}

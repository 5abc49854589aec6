package app.profiles

/**
 * Moves values between profiles and @-placeholders as a key's cell status changes,
 * and checks the @-references of request definitions.
 */
object ReferenceResolver {

    /** Either placeholder form: a profile-qualified key (groups 1 and 2) or a plain key (group 3). */
    private val placeholderPattern =
        Regex(PlaceholderSyntax.profileReference.pattern + "|" + PlaceholderSyntax.keyReference.pattern)

    /**
     * Switches [key] to [target]. KEY and DEFINITION remove the key's values from every profile;
     * FILLED gives every profile a value for it and drops it from the snapshot.
     */
    fun applyOperation(
        profiles: List<Profile>,
        snapshot: ProfileSnapshot,
        key: String,
        target: CellStatus
    ): Pair<List<Profile>, ProfileSnapshot> {
        val current = snapshot.statusOf(key)
        if (current == target) return profiles to snapshot

        // The key leaves both keys and definitions first, so each branch re-adds it to only one of
        // them.
        val cleaned = snapshot.copy(
            keys = snapshot.keys - key,
            definitions = snapshot.definitions - key
        )
        return when (target) {
            CellStatus.LOCAL -> ProfileValueEditor.removeColumn(profiles, key) to
                    cleaned.copy(keys = cleaned.keys + key)

            // A definition already stored for the key is kept; otherwise it starts from an empty
            // KeyDefinition.
            CellStatus.REQUEST -> ProfileValueEditor.removeColumn(profiles, key) to
                    cleaned.copy(
                        definitions = cleaned.definitions +
                                (key to (snapshot.definitions[key] ?: KeyDefinition()))
                    )

            CellStatus.PROFILE -> {
                // A profile keeps its existing value; profiles lacking the key get "", so every
                // profile then has it.
                val curated = profiles.map { profile ->
                    profile.copy(
                        values = profile.values + (key to profile.values[key].orEmpty())
                    )
                }
                curated to cleaned
            }
        }
    }

    /** Retype a key name in the snapshot, carrying every placeholder pointing at it along. */
    fun renameKey(
        snapshot: ProfileSnapshot,
        oldName: String,
        newName: String
    ): ProfileSnapshot {
        // Surrounding whitespace is dropped, so " token " becomes "token". A blank name is
        // ignored.
        val target = newName.trim()
        if (target.isEmpty() || target == oldName) return snapshot

        return snapshot.copy(
            keys = snapshot.keys.map { if (it == oldName) target else it },
            definitions = snapshot.definitions
                .mapKeys { (name, _) -> if (name == oldName) target else name }
                .mapValues { (_, def) -> def.mapRequest { replaceReferences(it, oldName, target) } }
        )
    }

    private fun replaceReferences(text: String, oldName: String, newName: String): String =
        placeholderPattern.replace(text) { match ->
            val profileName = match.groups[1]?.value
            // The qualified form is preserved: "@profile.dev.old" becomes "@profile.dev.new" and
            // "@old" becomes "@new". All other matches are returned unchanged.
            if (match.referenceKey == oldName) {
                if (profileName != null) "@profile.$profileName.$newName" else "@$newName"
            } else {
                match.value
            }
        }

    /** Applies [transform] to every text field of the request. */
    private fun KeyDefinition.mapRequest(transform: (String) -> String): KeyDefinition =
        copy(
            url = transform(url),
            headers = headers.map { it.copy(key = transform(it.key), value = transform(it.value)) },
            fields = fields.map { it.copy(key = transform(it.key), value = transform(it.value)) },
            rawBody = RawBodyParts.mapNames(rawBody, transform)
        )

    /** Drops [key] from the snapshot's keys and definitions. */
    fun removeKey(snapshot: ProfileSnapshot, key: String): ProfileSnapshot =
        snapshot.copy(
            keys = snapshot.keys - key,
            definitions = snapshot.definitions - key
        )

    /** Adds a placeholder value for every key and definition of the snapshot to each profile. */
    fun applyEnvironment(
        profiles: List<Profile>,
        snapshot: ProfileSnapshot
    ): List<Profile> {
        if (snapshot.extraKeys.isEmpty()) return profiles
        // Each plain key gets "secret". Each definition gets its name and the URL before any
        // query, e.g. "Login" with "/auth?code=1" gives "from Login /auth".
        val fillers = snapshot.keys.associateWith { "secret" } +
                snapshot.definitions.mapValues { (_, def) ->
                    "from ${def.method} ${def.url.substringBefore('?')}".trim()
                }
        // On the right of +, the fillers replace any existing profile value under the same key.
        return profiles.map { it.copy(values = it.values + fillers) }
    }

    /** Why this definition is bad, or `null` when it is valid. */
    fun checkReference(
        key: String,
        definition: KeyDefinition,
        profiles: List<Profile>,
        snapshot: ProfileSnapshot
    ): String? {
        // Unresolvable references are reported before loops are searched for.
        val referenceError = findReferenceError(definition, profiles, snapshot)
        if (referenceError != null) return referenceError
        // The edited definition replaces the stored one under its key, so the loop check sees the
        // edit before it is saved.
        val looping =
            findLoopPath(key, snapshot.copy(definitions = snapshot.definitions + (key to definition)))
        return if (looping != null) {
            "${looping.joinToString(" \u2192 ") { "@$it" }} is a loop: a request can't use itself."
        } else {
            null
        }
    }

    /** Why this definition has an unresolvable `@reference`, or `null` when valid. */
    private fun findReferenceError(
        definition: KeyDefinition,
        profiles: List<Profile>,
        snapshot: ProfileSnapshot
    ): String? {
        // A plain reference resolves when any profile has the key or it is an extra key.
        val existing = buildSet {
            profiles.forEach { addAll(it.values.keys) }
            addAll(snapshot.extraKeys)
        }
        val profilesByName = profiles.associateBy { it.name }
        placeholderPattern.findAll(textOf(definition)).forEach { match ->
            val key = match.referenceKey
            val profileName = match.groups[1]?.value
            if (profileName == null) {
                if (!existing.contains(key)) {
                    return "@$key isn't a key of this project. Add it or fix the name."
                }
                // Moves on to the next match. The first failing match returns from the function.
                return@forEach
            }
            val profile = profilesByName[profileName]
            when {
                profile == null ->
                    return "${match.value}: there is no profile \"$profileName\"."
                // A qualified reference needs the named profile to hold the key, unless it is an
                // extra key.
                !profile.values.containsKey(key) && !snapshot.extraKeys.contains(key) ->
                    return "${match.value}: profile \"$profileName\" has no key \"$key\"."
            }
        }
        return null
    }

    /** Keys a definition's contents reference through `@placeholders`. */
    fun referencedKeys(definition: KeyDefinition): Set<String> =
        placeholderPattern.findAll(textOf(definition)).mapTo(mutableSetOf()) {
            it.referenceKey
        }

    /**
     * Group 2 is the key of the qualified form and group 3 the key of the plain form. groupValues
     * yields "" for a group that did not match.
     */
    private val MatchResult.referenceKey: String
        get() = groups[2]?.value ?: groupValues[3]

    /**
     * Only the body matching bodyKind is scanned, so form fields of a RAW request are not checked.
     */
    private fun textOf(definition: KeyDefinition): String = buildList {
        add(definition.url)
        definition.headers.forEach {
            add(it.key); add(it.value)
        }
        when (definition.bodyType) {
            BodyKind.None -> Unit
            BodyKind.Json -> addAll(RawBodyParts.parseParts(definition.rawBody))
            BodyKind.Form -> definition.fields.forEach {
                add(it.key); add(it.value)
            }
        }
    }.joinToString("\n")

    /** First cycle through definition references beginning at [key], or `null`. */
    private fun findLoopPath(key: String, snapshot: ProfileSnapshot): List<String>? =
        findLoopPath(snapshot, start = key, current = key, path = listOf(key))

    private fun findLoopPath(
        snapshot: ProfileSnapshot,
        start: String,
        current: String,
        path: List<String>
    ): List<String>? {
        // A key with no definition ends the search, since plain keys reference nothing.
        val definition = snapshot.definitions[current] ?: return null
        for (next in referencedKeys(definition)) {
            // Reaching the start key again closes the loop, so a→b→a returns [a, b, a].
            if (next == start) return path + next
            // Keys already on the path are skipped, so a cycle that does not pass through the
            // start cannot recurse forever.
            if (next !in path) {
                findLoopPath(snapshot, start, next, path + next)
                    ?.let { return it }
            }
        }
        return null
    }
}

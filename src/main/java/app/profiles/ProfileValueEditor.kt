package app.profiles

/**
 * Pure operations on the loaded profiles' param grid; each one only computes the next grid state.
 */
object ProfileValueEditor {

    /** Every configured param key across the profiles, in first-seen order. */
    fun collectKeys(profiles: List<Profile>): List<String> = buildList {
        // Keys keep the order of the first profile that has them, so profiles with keys [a, b] and
        // [b, c] give [a, b, c].
        profiles.forEach { profile -> addAll(profile.values.keys) }
    }.distinct()

    /** True when [key] is absent from the profile or has a blank value. */
    fun isValueBlank(profile: Profile, key: String): Boolean = profile.values[key].isNullOrBlank()

    /**
     * Adds the (trimmed) [key] to the profiles, taking each profile's value from [values] by
     * profile name. While some profile gets a non-blank value, profiles with a blank or missing value
     * are left without the key. When every value is blank, every profile gets the key with an empty
     * value. A blank [key] or an empty profile list is a no-op.
     */
    fun addKey(
        profiles: List<Profile>,
        key: String,
        values: Map<String, String>,
    ): List<Profile> {
        val target = key.trim()
        if (target.isEmpty() || profiles.isEmpty()) return profiles
        // This is checked over the whole map before any row is built. One non-blank value anywhere
        // sends every blank row to the branch that leaves the row without the key.
        val anyWritten = values.values.any { it.isNotBlank() }
        return profiles.map { profile ->
            val value = values[profile.name].orEmpty()
            when {
                // Non-blank value → set it.
                value.isNotBlank() -> profile.copy(values = profile.values + (target to value))
                // No value given for any profile: the key is added empty to every row.
                !anyWritten -> profile.copy(values = profile.values + (target to ""))
                // Other rows got a value: leave this row without the key.
                else -> profile
            }
        }
    }

    /** Drops [key] from every profile that carries it (absent cells need no change). */
    fun removeColumn(profiles: List<Profile>, key: String): List<Profile> =
        profiles.map { profile ->
            if (key !in profile.values) profile else profile.copy(values = profile.values - key)
        }

    /** Moves each profile's value from [oldKey] to [newKey] (e.g. `email` -> `username`), keeping
     *  the key order. Blank target or unchanged name is a no-op. */
    fun renameColumn(profiles: List<Profile>, oldKey: String, newKey: String): List<Profile> {
        val target = newKey.trim()
        if (target.isEmpty() || target == oldKey) return profiles
        return profiles.map { profile ->
            if (oldKey !in profile.values) return@map profile
            // associate keeps entry order, so the renamed key stays in its slot. If the profile
            // already holds target, the two entries collapse into one at the earlier slot, keeping
            // the value that comes later.
            val values = profile.values.entries.associate { (k, v) ->
                (if (k == oldKey) target else k) to v
            }
            profile.copy(values = values)
        }
    }

    /** The grid after setting [key]=[value] for the profile named [profileName]. A blank value
     *  removes the key from that profile when another profile also has the key; otherwise the
     *  value is stored as given. A blank key is a no-op. */
    fun setValue(profiles: List<Profile>, profileName: String, key: String, value: String): List<Profile> {
        if (key.isBlank()) return profiles
        // This is read from the input grid. A blank value on the only profile with the key is
        // kept, so the key still appears in collectKeys and the column does not vanish.
        val otherHasKey = profiles.any { it.name != profileName && key in it.values }
        return profiles.map { profile ->
            if (profile.name != profileName) return@map profile
            if (value.isBlank() && otherHasKey) {
                profile.copy(values = profile.values - key)
            } else {
                profile.copy(values = profile.values + (key to value))
            }
        }
    }

    /** A name `<name>_copy` not yet used by any profile (ignoring case), else `_copy2`,
     *  `_copy3`, … */
    fun uniqueCopyName(name: String, profiles: List<Profile>): String {
        val taken = profiles.map { it.name.lowercase() }.toSet()
        val base = "${name}_copy"
        if (base.lowercase() !in taken) return base
        var n = 2
        // The loop ends because taken is finite. With "a_copy" and "A_COPY2" taken, the name "a"
        // yields "a_copy3".
        while ("$base$n".lowercase() in taken) n++
        return "$base$n"
    }
}

package app.profiles

/** The two forms of a reference in a request: `@profile.NAME.key` and `@key`. */
object PlaceholderSyntax {
    /** `@profile.NAME.key`: group 1 is the profile, group 2 the key. */
    val profileReference = Regex("@profile\\.([A-Za-z_][A-Za-z0-9_-]*)\\.([A-Za-z_][A-Za-z0-9_]*)")

    /** `@key`: its one group (group 3 when joined after [profileReference]) is the key. */
    val keyReference = Regex("@([A-Za-z_][A-Za-z0-9_]*)")
}

/** The body a request starts with. */
object BodyTemplates {
    /** [body], or an empty JSON object to type into when it is blank. */
    fun defaultFor(body: String): String = body.ifBlank { "{\n  \n}" }
}

/** The string literals of a raw JSON body, where its `@key` references live. */
object RawBodyParts {
    private val stringLiteral = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"")

    /** The contents of each string literal in [body]. */
    fun parseParts(body: String): List<String> = stringLiteral.findAll(body).map { it.groupValues[1] }.toList()

    /** [body] with [transform] applied to each string literal's contents; the rest is kept as typed. */
    fun mapNames(body: String, transform: (String) -> String): String =
        stringLiteral.replace(body) { "\"" + transform(it.groupValues[1]) + "\"" }
}

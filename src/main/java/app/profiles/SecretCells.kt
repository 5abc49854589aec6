package app.profiles

/**
 * Per-cell secret state of the profile grid.
 *
 * @param set cells that hold a secret.
 * @param fromEnvironment cells whose secret comes from the environment.
 * @param notSaved cells whose secret was not saved.
 * @param hosts cells mapped to the host shown for their secret.
 * @param hostsFromEnvironment cells whose host comes from the environment.
 */
data class SecretCells(
    val set: Set<Pair<String, String>> = emptySet(),
    val fromEnvironment: Set<Pair<String, String>> = emptySet(),
    val notSaved: Set<Pair<String, String>> = emptySet(),
    val hosts: Map<Pair<String, String>, String> = emptyMap(),
    val hostsFromEnvironment: Set<Pair<String, String>> = emptySet(),
)

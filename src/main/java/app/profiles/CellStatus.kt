package app.profiles

/** What a param key holds: a plain value per profile, a secret kept on this machine, or a request. */
enum class CellStatus { PROFILE, LOCAL, REQUEST }

typealias ParamKind = CellStatus

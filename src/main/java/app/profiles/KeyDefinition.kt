package app.profiles

import kotlinx.serialization.Serializable

/** One header or form field of a request. */
@Serializable
data class KeyValue(val key: String, val value: String)

/** How a request key's body is sent. */
@Serializable
enum class ParamBodyType { None, Json, Form }

typealias BodyKind = ParamBodyType

/** When a request is sent again: never, until its value is found, or until it equals [RetryConfig.text]. */
@Serializable
enum class ParamRetryMode { Off, UntilFound, UntilEquals }

/** Retry of a request: every [count] seconds, up to [delay] seconds in all. */
@Serializable
data class RetryConfig(
    val mode: ParamRetryMode = ParamRetryMode.Off,
    val text: String = "",
    val count: Int = 2,
    val delay: Int = 30,
)

/** The request behind a Request key: what is sent, and which response field gives the key's value. */
@Serializable
data class KeyDefinition(
    val method: String = "GET",
    val url: String = "",
    val headers: List<KeyValue> = emptyList(),
    val bodyType: ParamBodyType = ParamBodyType.None,
    /** The JSON body as typed, `@key` placeholders included. */
    val rawBody: String = "",
    val fields: List<KeyValue> = emptyList(),
    /** Dotted path of the value in the response; empty takes the whole response. */
    val fieldPath: String = "",
    val retry: RetryConfig = RetryConfig(),
    val hideValue: Boolean = true,
    val insecureTls: Boolean = false,
)

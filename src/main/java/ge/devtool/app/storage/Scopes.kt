package ge.devtool.app.storage

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/** A scope on [dispatcher] whose children fail alone. */
fun supervisedScope(dispatcher: CoroutineContext): CoroutineScope = CoroutineScope(SupervisorJob() + dispatcher)

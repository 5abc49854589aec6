/*
 * Binds a receiver as a zero-argument callable reference to ContentHost's close method.
 */
package app.profiles

import kotlin.jvm.internal.FunctionReferenceImpl

class CloseFunctionRef(receiver: Any?) :
	FunctionReferenceImpl(
		0,
		receiver,
		ContentHost::class.java,
		"close",
		"close()V",
		0
	), Function0<Any?> {
	/**
	 * The bound receiver must be a ContentHost, or the cast throws.
	 */
	override fun invoke() {
		(this.receiver as ContentHost).close()
	}
}

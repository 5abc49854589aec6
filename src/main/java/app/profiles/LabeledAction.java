/*
 * Pairs a display label with a click callback that takes a String. Both are set once in the
 * constructor and are only read back through getters.
 */
package app.profiles;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Unit;
import kotlin.jvm.JvmField;
import kotlin.jvm.functions.Function1;

@StabilityInferred(parameters = 1)
public final class LabeledAction {
    private final String label;
    private final Function1<String, Unit> onClick;
    @JvmField
    public static int stable;

    /**
     * The cast drops the wildcard so the callback can be stored as Function1<String, Unit>.
     */
    public LabeledAction(String label, Function1<? super String, Unit> onClick) {
        this.label = label;
        this.onClick = (Function1<String, Unit>) onClick;
    }

    public final String getLabel() {
        return this.label;
    }

    public final Function1<String, Unit> getOnClick() {
        return this.onClick;
    }
}

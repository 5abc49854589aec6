/*
 * Holds one remembered composable lambda that draws a Pill labelled "Fallback" in the Indigo tone.
 * The static field wraps fallbackPillContent in composableLambdaInstance under key 301833950,
 * which matches the content function's FunctionKeyMeta key. getFallbackPillLambda hands that same
 * shared instance to every caller.
 */
package app.profiles;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import ge.devtool.app.ui.chrome.ConductorAtomsKt;
import ge.devtool.app.ui.chrome.PillTone;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FallbackPillPreview {
    public static final FallbackPillPreview INSTANCE = new FallbackPillPreview();
    private static Function2<Composer, Integer, Unit> fallbackPillLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(301833950, false, new Function2() {
        @Override
        public final Object invoke(Object obj, Object obj2) {
            return FallbackPillPreview.fallbackPillContent((Composer) obj, ((Integer) obj2).intValue());
        }
    });

    public final Function2<Composer, Integer, Unit> getFallbackPillLambda() {
        return fallbackPillLambda;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 301833950, startOffset = 5453, endOffset = 5490)
    private static final Unit fallbackPillContent(Composer composer, int changed) {
        // The Pill is drawn only when the low two bits of changed are not 2; otherwise
        // skipToGroupEnd keeps the previously composed output.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            ConductorAtomsKt.Pill("Fallback", PillTone.Indigo, null, composer, 54, 4);
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}

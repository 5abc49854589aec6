/*
 * Exposes two remembered composable lambdas, each of which draws a single Divider. Each static
 * field wraps its private content function in composableLambdaInstance, using a key that matches
 * that function's FunctionKeyMeta key. The getters return those shared instances, so callers reuse
 * one lambda object per preview instead of building a new one.
 */
package app.profiles;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PreviewScreens {
    public static final PreviewScreens INSTANCE = new PreviewScreens();
    /**
     * Key -922927329 matches previewOneContent's FunctionKeyMeta, which ties this lambda to that
     * function.
     */
    private static Function2<Composer, Integer, Unit> previewOne = (Function2) ComposableLambdaKt.composableLambdaInstance(-922927329, false, new Function2() {
        @Override
        public final Object invoke(Object obj, Object obj2) {
            return PreviewScreens.previewOneContent((Composer) obj, ((Integer) obj2).intValue());
        }
    });
    /**
     * Key -1261056530 matches previewTwoContent's FunctionKeyMeta, so this lambda and previewOne
     * stay distinct.
     */
    private static Function2<Composer, Integer, Unit> previewTwo = (Function2) ComposableLambdaKt.composableLambdaInstance(-1261056530, false, new Function2() {
        @Override
        public final Object invoke(Object obj, Object obj2) {
            return PreviewScreens.previewTwoContent((Composer) obj, ((Integer) obj2).intValue());
        }
    });

    public final Function2<Composer, Integer, Unit> getPreviewOne() {
        return previewOne;
    }

    public final Function2<Composer, Integer, Unit> getPreviewTwo() {
        return previewTwo;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = -922927329, startOffset = 7923, endOffset = 7938)
    private static final Unit previewOneContent(Composer composer, int changed) {
        // The Divider is drawn only when the low two bits of changed are not 2; otherwise
        // skipToGroupEnd keeps the earlier output.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            Dividers.Divider(composer, 0);
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = -1261056530, startOffset = 8891, endOffset = 8906)
    private static final Unit previewTwoContent(Composer composer, int changed) {
        // This uses the same skip rule as previewOneContent, so both previews recompose alike.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            Dividers.Divider(composer, 0);
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}

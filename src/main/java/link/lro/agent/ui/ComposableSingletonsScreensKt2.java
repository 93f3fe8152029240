package link.lro.agent.ui;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.ProgressIndicatorKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.Dp;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import link.lro.agent.ui.theme.ColorKt;

// Small progress spinner in the fade color.
final class ComposableSingletonsScreensKt2 implements Function2<Composer, Integer, Unit> {
    public static final ComposableSingletonsScreensKt2 INSTANCE = new ComposableSingletonsScreensKt2();

    ComposableSingletonsScreensKt2() {
    }

    @Override
    public Unit invoke(Composer $composer, Integer $changed) {
        invoke($composer, $changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer $composer, int $changed) {
        if (($changed & 3) != 2 || !$composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-2139706998, $changed, -1, "link.lro.agent.ui.ComposableSingletons$ScreensKt.lambda-2.<anonymous> (Screens.kt:308)");
            }
            ProgressIndicatorKt.CircularProgressIndicator_LxG7B9w(SizeKt.size_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(16)), ColorKt.getBpFade(), Dp.constructor_impl(2), 0L, 0, $composer, 438, 24);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
                return;
            }
            return;
        }
        $composer.skipToGroupEnd();
    }
}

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

// Small progress spinner in the overlay color.
final class ComposableSingletonsTunnelsScreenKt1 implements Function2<Composer, Integer, Unit> {
    public static final ComposableSingletonsTunnelsScreenKt1 INSTANCE = new ComposableSingletonsTunnelsScreenKt1();

    ComposableSingletonsTunnelsScreenKt1() {
    }

    @Override
    public Unit invoke(Composer $composer, Integer $changed) {
        invoke($composer, $changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer $composer, int $changed) {
        if (($changed & 3) != 2 || !$composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1971999477, $changed, -1, "link.lro.agent.ui.ComposableSingletons$TunnelsScreenKt.lambda-1.<anonymous> (TunnelsScreen.kt:233)");
            }
            ProgressIndicatorKt.CircularProgressIndicator_LxG7B9w(SizeKt.size_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(16)), ColorKt.getBpOverlay(), Dp.constructor_impl(2), 0L, 0, $composer, 438, 24);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
                return;
            }
            return;
        }
        $composer.skipToGroupEnd();
    }
}

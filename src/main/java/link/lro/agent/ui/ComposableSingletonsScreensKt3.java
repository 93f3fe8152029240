package link.lro.agent.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// Register screen with a remembered no-op callback.
final class ComposableSingletonsScreensKt3 implements Function2<Composer, Integer, Unit> {
    public static final ComposableSingletonsScreensKt3 INSTANCE = new ComposableSingletonsScreensKt3();

    ComposableSingletonsScreensKt3() {
    }

    @Override
    public Unit invoke(Composer $composer, Integer $changed) {
        invoke($composer, $changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer $composer, int $changed) {
        if (($changed & 3) != 2 || !$composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(588246805, $changed, -1, "link.lro.agent.ui.ComposableSingletons$ScreensKt.lambda-3.<anonymous> (Screens.kt:821)");
            }
            $composer.startReplaceGroup(1823924387);
            Object rememberedValue = $composer.rememberedValue();
            if (rememberedValue == Composer.Companion_2.getEmpty()) {
                rememberedValue = (Function1<String, Unit>) it -> Unit.INSTANCE;
                $composer.updateRememberedValue(rememberedValue);
            }
            $composer.endReplaceGroup();
            ScreensKt.RegisterScreen((Function1<String, Unit>) rememberedValue, false, null, $composer, 54, 4);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
                return;
            }
            return;
        }
        $composer.skipToGroupEnd();
    }
}

package link.lro.agent.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import link.lro.agent.AgentLifecycle;
import link.lro.agent.ConnState;
import link.lro.agent.Metrics;

// Home screen in the connected, running state with sample metrics and no-op actions.
final class ComposableSingletonsScreensKt4 implements Function2<Composer, Integer, Unit> {
    public static final ComposableSingletonsScreensKt4 INSTANCE = new ComposableSingletonsScreensKt4();

    ComposableSingletonsScreensKt4() {
    }

    @Override
    public Unit invoke(Composer $composer, Integer $changed) {
        invoke($composer, $changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer $composer, int $changed) {
        if (($changed & 3) != 2 || !$composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-700675492, $changed, -1, "link.lro.agent.ui.ComposableSingletons$ScreensKt.lambda-4.<anonymous> (Screens.kt:832)");
            }
            ConnState connConnected = ConnState.Connected;
            AgentLifecycle lifecycleRunning = AgentLifecycle.Running;
            Metrics homeMetrics = new Metrics(12345678, 987654, 3, 3723);
            $composer.startReplaceGroup(-963473404);
            Object rememberedValue = $composer.rememberedValue();
            if (rememberedValue == Composer.Companion_2.getEmpty()) {
                rememberedValue = (Function0<Unit>) () -> Unit.INSTANCE;
                $composer.updateRememberedValue(rememberedValue);
            }
            Function0 noop1 = (Function0) rememberedValue;
            $composer.endReplaceGroup();
            $composer.startReplaceGroup(-963472412);
            Object rememberedValue2 = $composer.rememberedValue();
            if (rememberedValue2 == Composer.Companion_2.getEmpty()) {
                rememberedValue2 = (Function0<Unit>) () -> Unit.INSTANCE;
                $composer.updateRememberedValue(rememberedValue2);
            }
            Function0 noop2 = (Function0) rememberedValue2;
            $composer.endReplaceGroup();
            $composer.startReplaceGroup(-963471420);
            Object rememberedValue3 = $composer.rememberedValue();
            if (rememberedValue3 == Composer.Companion_2.getEmpty()) {
                rememberedValue3 = (Function0<Unit>) () -> Unit.INSTANCE;
                $composer.updateRememberedValue(rememberedValue3);
            }
            $composer.endReplaceGroup();
            ScreensKt.HomeScreen(connConnected, lifecycleRunning, "dual", false, null, homeMetrics, noop1, noop2, (Function0) rememberedValue3, null, $composer, 114847158, 512);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
                return;
            }
            return;
        }
        $composer.skipToGroupEnd();
    }
}

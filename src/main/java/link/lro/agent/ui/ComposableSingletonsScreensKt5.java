package link.lro.agent.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import link.lro.agent.AgentLifecycle;
import link.lro.agent.Billing;
import link.lro.agent.ConnState;
import link.lro.agent.Metrics;

// Home screen in the disconnected, idle state with an exhausted-traffic billing notice.
final class ComposableSingletonsScreensKt5 implements Function2<Composer, Integer, Unit> {
    public static final ComposableSingletonsScreensKt5 INSTANCE = new ComposableSingletonsScreensKt5();

    ComposableSingletonsScreensKt5() {
    }

    @Override
    public Unit invoke(Composer $composer, Integer $changed) {
        invoke($composer, $changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer $composer, int $changed) {
        if (($changed & 3) != 2 || !$composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1167004737, $changed, -1, "link.lro.agent.ui.ComposableSingletons$ScreensKt.lambda-5.<anonymous> (Screens.kt:850)");
            }
            ConnState connDisconnected = ConnState.Disconnected;
            AgentLifecycle lifecycleIdle = AgentLifecycle.Idle;
            Billing paywallBilling = new Billing(false, null, null, 0L, "Traffic exhausted", 14, null);
            Metrics paywallMetrics = new Metrics(0L, 0L, 0, 0L, 15, null);
            $composer.startReplaceGroup(544096197);
            Object rememberedValue = $composer.rememberedValue();
            if (rememberedValue == Composer.Companion_2.getEmpty()) {
                rememberedValue = (Function0<Unit>) () -> Unit.INSTANCE;
                $composer.updateRememberedValue(rememberedValue);
            }
            Function0 noop1 = (Function0) rememberedValue;
            $composer.endReplaceGroup();
            $composer.startReplaceGroup(544097189);
            Object rememberedValue2 = $composer.rememberedValue();
            if (rememberedValue2 == Composer.Companion_2.getEmpty()) {
                rememberedValue2 = (Function0<Unit>) () -> Unit.INSTANCE;
                $composer.updateRememberedValue(rememberedValue2);
            }
            Function0 noop2 = (Function0) rememberedValue2;
            $composer.endReplaceGroup();
            $composer.startReplaceGroup(544098181);
            Object rememberedValue3 = $composer.rememberedValue();
            if (rememberedValue3 == Composer.Companion_2.getEmpty()) {
                rememberedValue3 = (Function0<Unit>) () -> Unit.INSTANCE;
                $composer.updateRememberedValue(rememberedValue3);
            }
            $composer.endReplaceGroup();
            ScreensKt.HomeScreen(connDisconnected, lifecycleIdle, "", true, paywallBilling, paywallMetrics, noop1, noop2, (Function0) rememberedValue3, null, $composer, 114822582, 512);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
                return;
            }
            return;
        }
        $composer.skipToGroupEnd();
    }
}

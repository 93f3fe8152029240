package link.lro.agent.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

// Shared composable lambdas used by the tunnels screen.
public final class ComposableSingletons$TunnelsScreenKt {
    public static final ComposableSingletons$TunnelsScreenKt INSTANCE = new ComposableSingletons$TunnelsScreenKt();

    public static Function2<Composer, Integer, Unit> lambda_1 = (Function2) ComposableLambdaKt.composableLambdaInstance(1971999477, false, ComposableSingletonsTunnelsScreenKt1.INSTANCE);

    public final Function2<Composer, Integer, Unit> getLambda_1$agent_core_release() {
        return lambda_1;
    }
}

package link.lro.agent.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

// Shared composable lambdas used by Screens.
public final class ComposableSingletons$ScreensKt {
    public static final ComposableSingletons$ScreensKt INSTANCE = new ComposableSingletons$ScreensKt();

    public static Function2<Composer, Integer, Unit> lambda_1 = (Function2) ComposableLambdaKt.composableLambdaInstance(-2001116382, false, ComposableSingletonsScreensKt1.INSTANCE);

    public static Function2<Composer, Integer, Unit> lambda_2 = (Function2) ComposableLambdaKt.composableLambdaInstance(-2139706998, false, ComposableSingletonsScreensKt2.INSTANCE);

    public static Function2<Composer, Integer, Unit> lambda_3 = (Function2) ComposableLambdaKt.composableLambdaInstance(588246805, false, ComposableSingletonsScreensKt3.INSTANCE);

    public static Function2<Composer, Integer, Unit> lambda_4 = (Function2) ComposableLambdaKt.composableLambdaInstance(-700675492, false, ComposableSingletonsScreensKt4.INSTANCE);

    public static Function2<Composer, Integer, Unit> lambda_5 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1167004737, false, ComposableSingletonsScreensKt5.INSTANCE);

    public final Function2<Composer, Integer, Unit> getLambda_1$agent_core_release() {
        return lambda_1;
    }

    public final Function2<Composer, Integer, Unit> getLambda_2$agent_core_release() {
        return lambda_2;
    }

    public final Function2<Composer, Integer, Unit> getLambda_3$agent_core_release() {
        return lambda_3;
    }

    public final Function2<Composer, Integer, Unit> getLambda_4$agent_core_release() {
        return lambda_4;
    }

    public final Function2<Composer, Integer, Unit> getLambda_5$agent_core_release() {
        return lambda_5;
    }
}

package app.explore;

import com.altatix.testpilot.plan.PlanAnswer;
import com.altatix.testpilot.plan.PlanBrief;

/**
 * The planner's contract: transform a {@link PlanBrief} into a {@link PlanAnswer}.
 */
public interface PlanTransformer extends AsyncTransformer<PlanBrief, PlanAnswer> {}

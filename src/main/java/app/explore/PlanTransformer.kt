package app.explore

import com.altatix.testpilot.plan.PlanAnswer
import com.altatix.testpilot.plan.PlanBrief

/**
 * The planner's contract: transform a [PlanBrief] into a [PlanAnswer].
 */
interface PlanTransformer : AsyncTransformer<PlanBrief, PlanAnswer>

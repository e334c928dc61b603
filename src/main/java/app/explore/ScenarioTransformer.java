package app.explore;

import com.altatix.testpilot.scenario.ScenarioAnswer;
import com.altatix.testpilot.scenario.ScenarioBrief;

/**
 * The scenario author's contract: transform a {@link ScenarioBrief} into a {@link ScenarioAnswer}.
 */
public interface ScenarioTransformer extends AsyncTransformer<ScenarioBrief, ScenarioAnswer> {}

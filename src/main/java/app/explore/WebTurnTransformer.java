package app.explore;

import com.altatix.testpilot.web.WebMove;
import com.altatix.testpilot.web.WebTurn;

/**
 * The web navigator's contract: transform a {@link WebTurn} into the navigator's next
 * {@link WebMove}.
 */
public interface WebTurnTransformer extends AsyncTransformer<WebTurn, WebMove> {}

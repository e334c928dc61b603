package com.altatix.testpilot.agent.engineer

import app.explore.EngineerSession.Companion.DRAFT_BUDGET
import app.explore.EngineerSession.Companion.PERSONA_BUDGET
import app.explore.EngineerSession.Companion.REVIEW_BUDGET
import com.altatix.ai.session.SessionBudget
import com.altatix.testpilot.agent.webexplore.ProductMap

/** A job for the engineer's session, each with its own budget. */
sealed interface EngineerTask {
    /** Draft the product's use cases from its [map] and its code. */
    data class DraftUseCases(
        val map: ProductMap,
        val budget: SessionBudget = DRAFT_BUDGET,
    ) : EngineerTask

    /** Derive the app's personas from the drafted use cases and the roles the code knows. */
    data class DerivePersonas(
        val budget: SessionBudget = PERSONA_BUDGET,
    ) : EngineerTask

    /**
     * Review the round's use cases against the code: [only] those ids when given,
     * and, when [propose] is set, propose what the ledger does not have yet.
     */
    data class Review(
        val propose: Boolean,
        val only: Set<String>?,
        val budget: SessionBudget = REVIEW_BUDGET,
    ) : EngineerTask

    /** Answer the explorer's [question] from the code. */
    data class Answer(
        val question: String,
        val budget: SessionBudget,
    ) : EngineerTask
}

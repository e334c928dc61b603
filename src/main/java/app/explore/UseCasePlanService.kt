package app.explore

/**
 * The base of the use-case plan surface ([UseCaseChatService]): it declares no member of its own,
 * since nothing calls one.
 */
interface UseCasePlanService

package app.explore

/** What an API explore reports as it goes: a call made, a use case found, a step of the agent. */
interface ExploreEvent

package app.explore

/** Bound reference to [QuestionAnswerer.x], used as a suspend `(String) -> String`. */
fun answerReference(answerer: QuestionAnswerer): suspend (String) -> String = answerer::x

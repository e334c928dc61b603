package com.altatix.automator.web

/**
 * One element on the live page, with what decides whether it may be clicked: its ARIA [role] (null
 * when it has none), accessible [name], test id, tag, link target, disabled and submit state, popup
 * hints (aria-haspopup, aria-expanded, aria-controls) and the text [around] it (its row, card or
 * dialog).
 */
data class PageElement(
    val role: String?,
    val name: String,
    val testId: String? = null,
    val tag: String? = null,
    val href: String? = null,
    val disabled: Boolean = false,
    val submits: Boolean = false,
    val hasPopup: String? = null,
    val expanded: Boolean? = null,
    val controls: String? = null,
    val around: String? = null,
)

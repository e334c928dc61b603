/*
 * Builds two lists of SessionSkill by passing fixed name lists to SkillLoader. Both lists use the
 * same "skills" resource root and this object's class loader. Each list is loaded at most once, on
 * first access, through Kotlin's default synchronized lazy.
 */
package app.explore

import com.altatix.ai.session.SessionSkill

object SkillLists {

    private val sessionSkillNames = listOf(
        "session-charters",
        "personas",
        "forms-and-validation",
        "lists-scroll-pagination",
        "lists-and-details",
        "tabs-menus-dialogs",
        "crud-own-data",
        "auth-and-roles",
        "responsive",
    )

    private val frameworkNames = listOf(
        "trace-ui-to-api",
        "validation-rules",
        "auth-and-roles-in-code",
        "personas-from-code",
        "api-contract",
        "react-router",
        "tanstack-router",
        "nextjs",
        "vue-router",
        "spring",
        "ktor",
        "fastapi",
        "express",
    )

    // Session skills, loaded from the "skills" resources on first use.
    val sessionSkills: List<SessionSkill> by lazy { loadSessionSkills() }

    // Framework skills, loaded from the "skills" resources on first use.
    val frameworkSkills: List<SessionSkill> by lazy { loadFrameworkSkills() }

    /**
     * This loader and loadFrameworkSkills pass the same root and class loader. The only difference
     * is the name list.
     */
    private fun loadSessionSkills(): List<SessionSkill> =
        SkillLoader.loadSkills(
            "skills",
            sessionSkillNames,
            SkillLists::class.java.classLoader,
        )

    private fun loadFrameworkSkills(): List<SessionSkill> =
        SkillLoader.loadSkills(
            "skills",
            frameworkNames,
            SkillLists::class.java.classLoader,
        )
}

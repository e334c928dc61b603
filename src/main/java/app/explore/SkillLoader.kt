package app.explore

import com.altatix.ai.session.SessionSkill

/**
 * Loads skills from the resources: `<folder>/<name>.md` for each name, in the order given; a name
 * with no file is left out. A first line `frameworks: a, b` names the frameworks the skill is
 * about (see [SessionSkill.fits]); without it the skill fits every app.
 */
object SkillLoader {
    fun loadSkills(folder: String, names: List<String>, loader: ClassLoader): List<SessionSkill> =
        names.mapNotNull { name ->
            val text = loader.getResourceAsStream("$folder/$name.md")?.use { it.readBytes().decodeToString() }
                ?: return@mapNotNull null
            val first = text.lineSequence().first()
            if (!first.startsWith("frameworks:")) return@mapNotNull SessionSkill(name, text.trim())
            val frameworks = first.substringAfter(':').split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            SessionSkill(name, text.substringAfter('\n', "").trim(), frameworks)
        }
}

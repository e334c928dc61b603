/*
 * Declares a suspending hook that posts account credentials for a project root and origin; the
 * default instance does nothing and always answers null.
 */
package app.explore

interface AccountPoster {

    suspend fun postCredentials(projectRoot: String, origin: String, runner: String?): String?

    companion object {
        private object NoOpAccountPoster : AccountPoster {
            override suspend fun postCredentials(
                projectRoot: String,
                origin: String,
                runner: String?,
            ): String? = null
        }

        val DEFAULT_POSTER: AccountPoster = NoOpAccountPoster
    }
}

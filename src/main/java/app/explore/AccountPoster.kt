package app.explore

interface AccountPoster {

    suspend fun postCredentials(baseUrl: String, userName: String, password: String): String?

    companion object {
        private object NoOpAccountPoster : AccountPoster {
            override suspend fun postCredentials(
                baseUrl: String,
                userName: String,
                password: String,
            ): String? = null
        }

        // The default never posts and answers null for every account.
        val DEFAULT_POSTER: AccountPoster = NoOpAccountPoster
    }
}

package com.welvavex.kmp.core.credentials

/** Tokens of one service; accessTokenExpiry is in seconds since 1970. */
data class TokenStorage(val accessToken: String, val refreshToken: String?, val accessTokenExpiry: Long)

/** Stores and reads token storages by key. */
interface CredentialsServiceInterface {
    fun storeTokenStorage(key: String, tokenStorage: TokenStorage)

    fun getTokenStorage(key: String): TokenStorage?
}

/** Keeps the token storages in memory for the run. */
class CredentialsService : CredentialsServiceInterface {
    private val tokenStorages = java.util.concurrent.ConcurrentHashMap<String, TokenStorage>()

    override fun storeTokenStorage(key: String, tokenStorage: TokenStorage) {
        tokenStorages[key] = tokenStorage
    }

    override fun getTokenStorage(key: String): TokenStorage? = tokenStorages[key]
}

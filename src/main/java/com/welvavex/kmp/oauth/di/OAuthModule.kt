/*
 * Binds one shared OAuthFlow, built on Koin's credentials service.
 */
package com.welvavex.kmp.oauth.di

import com.welvavex.kmp.oauth.OAuthFlow
import com.welvavex.kmp.oauth.OAuthFlowInterface
import org.koin.dsl.module

/** The map's OAuth flow. */
fun oAuthModule() = module {
    single<OAuthFlowInterface> { OAuthFlow(get()) }
}

package com.welvavex.di

import MainViewModel
import com.welvavex.kmp.core.credentials.CredentialsService
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

/** The app's start-up view model. */
val platformCoreModule = module {
    viewModelOf(::MainViewModel)
}

/** Where the app keeps its credentials. */
fun dataModule() = module {
    single<CredentialsServiceInterface> { CredentialsService() }
}

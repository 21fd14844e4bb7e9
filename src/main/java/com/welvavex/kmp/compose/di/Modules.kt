package com.welvavex.kmp.compose.di

import SplashViewModel
import com.welvavex.kmp.compose.DesktopKmpUtilInterface
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

/** The splash screen's view model. */
fun commonModule() = module {
    viewModelOf(::SplashViewModel)
}

/** The desktop's Swing views. */
fun desktopOnlyModule(util: DesktopKmpUtilInterface) = module {
    single<DesktopKmpUtilInterface> { util }
}

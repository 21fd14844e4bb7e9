/*
 * Maps resource keys to moko-resources handles loaded through this class's class loader. Strings
 * come from the strings/SharedRes bundle by key, and images come from PNG files under images/. The
 * text composable turns a string handle into its text in the current locale.
 */
package com.welvavex.shared.resources

import androidx.compose.runtime.Composable
import dev.icerock.moko.resources.ImageResource
import dev.icerock.moko.resources.StringResource
import dev.icerock.moko.resources.compose.stringResource

/** The shared strings (strings/SharedRes.properties) and images (images/) of the app. */
object SharedRes {
    private val classLoader: ClassLoader = SharedRes::class.java.classLoader

    object strings {
        /**
         * Every string uses the same bundle path, so each value differs only by its key.
         */
        private fun string(key: String) = StringResource(classLoader, "strings/SharedRes", key)

        val error_launching_welvavex_unity_field = string("error_launching_welvavex_unity_field")
        val network_certificate_invalid_error_message = string("network_certificate_invalid_error_message")
        val downloading_additional_components = string("downloading_additional_components")
        val launching_welvavex_unity_field = string("launching_welvavex_unity_field")
    }

    object images {
        /**
         * Names are given without an extension, and ".png" is appended here.
         */
        private fun image(name: String) = ImageResource(classLoader, "images/$name.png")

        val login_bg_city_back = image("login_bg_city_back")
        val login_bg_city_front = image("login_bg_city_front")
        val login_bg_group = image("login_bg_group")
    }
}

/** The string of the resource in the current locale. */
@Composable
fun text(resource: StringResource): String = stringResource(resource)

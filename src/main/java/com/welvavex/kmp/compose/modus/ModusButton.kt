package com.welvavex.kmp.compose.modus

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shapes of a ModusButton. */
enum class ButtonType { PILL }

/** A Material 3 button with a text, in the shape of its type. */
@Composable
fun ModusButton(text: String, type: ButtonType, onClick: () -> Unit) {
    val shape = when (type) {
        ButtonType.PILL -> RoundedCornerShape(percent = 50)
    }
    Button(onClick = onClick, shape = shape) {
        Text(text)
    }
}

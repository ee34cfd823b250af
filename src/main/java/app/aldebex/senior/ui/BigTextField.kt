/*
 * Wraps Material 3's OutlinedTextField in the theme's sizes, shape and colours. The caller owns
 * the text: every edit goes to onValueChange, and the field shows only the value passed back in.
 * The keyboard type changes only which keyboard opens, not what may be typed. The label sits in
 * the caption style, while the text uses the larger title style.
 */
package app.aldebex.senior.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.theme.AldebexTheme

/**
 * A full-width text field in the title size, with its [label] above the text. One line by
 * default; [minLines] with [singleLine] false gives room for a message.
 */
@Composable
fun BigTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    minLines: Int = 1,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    enabled: Boolean = true,
) {
    val t = AldebexTheme.tokens
    val c = t.colors
    // The field is at least the theme's minimum target tall. In high contrast the unfocused border
    // uses the theme border colour instead of the secondary text colour. Focus turns the border,
    // label and cursor to the accent.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = t.minTarget),
        enabled = enabled,
        textStyle = t.type.title,
        label = { Text(label, style = t.type.caption) },
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        minLines = minLines,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = c.text,
            unfocusedTextColor = c.text,
            focusedContainerColor = c.surface,
            unfocusedContainerColor = c.surface,
            focusedBorderColor = c.accent,
            unfocusedBorderColor = if (c.isHighContrast) c.border else c.textSecondary,
            focusedLabelColor = c.accent,
            unfocusedLabelColor = c.textSecondary,
            cursorColor = c.accent,
        ),
    )
}

package app.aldebex.senior.onboarding

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.SetupPackCode

/**
 * Shows the gift code formatted by [SetupPackCode] with Persian digits,
 * WITHOUT changing the underlying text. The offset mapping accounts for the
 * one separator inserted after the first group.
 */
object GiftCodeVisual : VisualTransformation {

    private const val GROUP = 4

    override fun filter(text: AnnotatedString): TransformedText {
        val shown = PersianDigits.toPersian(SetupPackCode.format(text.text))
        val mapping = object : OffsetMapping {
            // Only offsets past the first group shift by one for the separator. Offset 4 stays 4,
            // so the caret sits before it. E.g. original 6 maps to shown 7.
            override fun originalToTransformed(offset: Int): Int =
                if (offset > GROUP) offset + 1 else offset

            // Inverse: shown 5, just after the separator, maps back to 4.
            override fun transformedToOriginal(offset: Int): Int =
                if (offset > GROUP) offset - 1 else offset
        }
        return TransformedText(AnnotatedString(shown), mapping)
    }
}

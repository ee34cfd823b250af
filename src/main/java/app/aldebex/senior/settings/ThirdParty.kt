/*
 * Lists the third-party software and data bundled with the app, each with a short Persian
 * description, a licence name and a licence text file name, as a fixed list of ThirdPartyItem
 * values in one shared object.
 */
package app.aldebex.senior.settings

/** فهرست بستگی‌های نرم‌افزاری و داده‌ها با پروانه‌هایشان. */
object ThirdParty {
    /**
     * The list is read-only and keeps the order shown: ten entries, with the speech components
     * first, then text reading, then image libraries. File names are not unique, because Vosk, its
     * Farsi model and JNA all point to Vosk-Apache-2.0.txt. Anything keyed by file would therefore
     * merge those three entries into one.
     */
    val ALL = listOf(
        ThirdPartyItem(
            "Vosk 0.3.75 (vosk-android)",
            "تشخیص گفتار فارسی روی گوشی · Alpha Cephei · alphacephei.com/vosk · همراه با Kaldi، OpenFst و OpenBLAS",
            "Apache-2.0", "Vosk-Apache-2.0.txt",
        ),
        ThirdPartyItem(
            "vosk-model-small-fa-0.42",
            "مدل گفتار فارسی · Alpha Cephei · alphacephei.com/vosk/models",
            "Apache-2.0", "Vosk-Apache-2.0.txt",
        ),
        ThirdPartyItem(
            "JNA 5.18.1",
            "پل جاوا به کتابخانهٔ گفتار · github.com/java-native-access/jna (Apache-2.0 یا LGPL-2.1؛ با Apache-2.0)",
            "Apache-2.0", "Vosk-Apache-2.0.txt",
        ),
        ThirdPartyItem(
            "OpenBLAS",
            "محاسبات عددی داخل کتابخانهٔ گفتار · openblas.net",
            "BSD-3-Clause", "OpenBLAS-BSD-3-Clause.txt",
        ),
        ThirdPartyItem(
            "CLAPACK",
            "جبر خطی داخل کتابخانهٔ گفتار · netlib.org/clapack",
            "BSD", "CLAPACK-BSD.txt",
        ),
        ThirdPartyItem(
            "Tesseract4Android 4.9.0",
            "خواندن نوشته روی گوشی (Tesseract 5) · github.com/adaptech-cz/Tesseract4Android",
            "Apache-2.0", "Tesseract4Android-Apache-2.0.txt",
        ),
        ThirdPartyItem(
            "tessdata_fast (fas, eng)",
            "دادهٔ خواندن فارسی و انگلیسی · github.com/tesseract-ocr/tessdata_fast",
            "Apache-2.0", "tessdata_fast-Apache-2.0.txt",
        ),
        ThirdPartyItem(
            "Leptonica",
            "پردازش تصویر برای خواندن نوشته · leptonica.org",
            "BSD-2-Clause", "Leptonica-BSD-2-Clause.txt",
        ),
        ThirdPartyItem("libjpeg", "Independent JPEG Group", "IJG", "libjpeg-IJG.txt"),
        ThirdPartyItem("libpng", "libpng.org", "libpng", "libpng-LICENSE.txt"),
    )
}

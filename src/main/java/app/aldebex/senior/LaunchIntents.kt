package app.aldebex.senior

import android.content.Intent
import android.net.Uri
import app.aldebex.model.SetupPackCode

/**
 * Açılış intent'leri ve ana ekran tuşu için kararları veren saf yardımcı.
 */
object LaunchIntents {

    /**
     * Ana ekran tuşunun kararı: zaten ana ekrandaysak varsayılan görünüm,
     * geçmişte ana ekran varsa ona dönülür, kurulum bittiyse ana ekrana
     * sıfırlanır, aksi halde olduğu yerde kalınır.
     */
    fun onHomeButton(atHome: Boolean, homeInBackStack: Boolean, onboardingDone: Boolean): HomeButton =
        when {
            // Order matters: being at home wins over the back stack, and a finished onboarding
            // resets only when home is not already in the back stack.
            atHome -> HomeButton.DEFAULT_VIEW
            homeInBackStack -> HomeButton.POP_TO_HOME
            onboardingDone -> HomeButton.RESET_TO_HOME
            else -> HomeButton.STAY
        }

    /**
     * onCreate'e verilecek intent. Yeniden oluşturmada hiçbir intent verilmez;
     * aksi halde gelen intent aynen döner.
     */
    fun onCreate(intent: Intent?, restored: Boolean): Intent? {
        // After recreation, returning null keeps the original launch intent from being handled a
        // second time.
        return if (restored) null else intent
    }

    /**
     * aldebex://gift?code=… bağlantısından hediye kodunu çıkarır; bağlantı ya da
     * kod geçersizse null döner.
     */
    fun giftCode(data: Uri?): String? {
        // Opaque URIs are turned away first, because getQueryParameter throws on non-hierarchical
        // URIs.
        if (data == null || !data.isHierarchical) return null
        if (!GIFT_SCHEME.equals(data.scheme, ignoreCase = true)) return null
        if (!GIFT_HOST.equals(data.host, ignoreCase = true)) return null
        // Ayrıştırıcı hatası kodsuz bağlantı sayılır.
        val code = runCatching { data.getQueryParameter("code") }.getOrNull() ?: return null
        // The 16-character cap is checked before the character scan.
        if (code.length > MAX_RAW_CODE) return null
        // Ham kodda yalnızca rakam, boşluk ve tire kabul edilir.
        if (code.any { !it.isDigit() && it != ' ' && it != '-' }) return null
        // Raw input may carry spaces and dashes. Only a normalized code of exactly 8 characters is
        // returned; any other length gives null.
        return SetupPackCode.normalize(code).takeIf { it.length == 8 }
    }

    const val GIFT_SCHEME = "aldebex"
    const val GIFT_HOST = "gift"

    /** Normalleştirmeden önceki ham kod uzunluğu sınırı. */
    private const val MAX_RAW_CODE = 16
}

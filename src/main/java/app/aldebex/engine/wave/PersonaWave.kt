package app.aldebex.engine.wave

import app.aldebex.engine.text.PersianText

/**
 * The senior's persona wave: a shape drawn from the name they gave, the same on every device that
 * knows the name.
 */
object PersonaWave {

    /**
     * The wave seed for [addressAs]: a 32-bit FNV-1a hash of the normalized name, made
     * non-negative, so spellings that [PersianText.normalize] folds together give one wave. A
     * blank name gives 0, the seed of a blueprint without a name.
     */
    fun seedFor(addressAs: String): Int {
        val name = PersianText.normalize(addressAs).trim()
        if (name.isEmpty()) return 0
        var hash = 0x811C9DC5.toInt()
        for (byte in name.toByteArray(Charsets.UTF_8)) {
            hash = (hash xor (byte.toInt() and 0xFF)) * 0x01000193
        }
        return hash and Int.MAX_VALUE
    }
}

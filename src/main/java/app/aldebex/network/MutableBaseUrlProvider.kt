package app.aldebex.network

/**
 * A [BaseUrlProvider] whose URL can be switched at runtime (the debug backend setting): the
 * override while one is set, else [default].
 */
class MutableBaseUrlProvider(private val default: String) : BaseUrlProvider {

    @Volatile private var override: String? = null

    override fun baseUrl(): String = override ?: default

    /** Points the app at [url]; null goes back to the default. */
    fun setOverride(url: String?) {
        override = url
    }
}

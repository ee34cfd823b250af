package app.aldebex.network

/** Supplies the backend's base URL, read again for every request. */
interface BaseUrlProvider {
    fun baseUrl(): String
}

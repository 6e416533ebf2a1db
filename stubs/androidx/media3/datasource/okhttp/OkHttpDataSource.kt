// Stand-in for androidx.media3.datasource.okhttp, which no registry serves: the factory keeps the
// OkHttpClient and the user agent that media requests would go through.
package androidx.media3.datasource.okhttp

import okhttp3.OkHttpClient

object OkHttpDataSource {
    /**
     * Only holds the client and user agent, whereas media3's factory builds data sources from
     * them.
     */
    class Factory(val callFactory: OkHttpClient) {
        var userAgent: String? = null
            private set

        fun setUserAgent(userAgent: String?) = apply { this.userAgent = userAgent }
    }
}

// Stand-in for androidx.media3.datasource.HttpDataSource, which no registry serves: only the error
// type that NativnyPrehravac looks for. The stand-in player reads no media and never throws it.
package androidx.media3.datasource

import java.io.IOException

interface HttpDataSource {
    /**
     * Extends IOException directly, whereas media3's class extends HttpDataSourceException.
     */
    class InvalidResponseCodeException(val responseCode: Int) : IOException("Response code: $responseCode")
}

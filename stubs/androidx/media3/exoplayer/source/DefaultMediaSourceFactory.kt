// Stand-in for androidx.media3.exoplayer.source.DefaultMediaSourceFactory, which no registry
// serves: it keeps the data source factory that media would be loaded through.
package androidx.media3.exoplayer.source

import android.content.Context
import androidx.media3.datasource.okhttp.OkHttpDataSource

class DefaultMediaSourceFactory(val context: Context) {
    /**
     * Null until set, whereas media3's factory starts with a DefaultDataSource.Factory.
     */
    var dataSourceFactory: OkHttpDataSource.Factory? = null
        private set

    fun setDataSourceFactory(dataSourceFactory: OkHttpDataSource.Factory) = apply { this.dataSourceFactory = dataSourceFactory }
}

package widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Provides access to the widgets DataStore file.
 */
val Context.widgetsDataStore: DataStore<Preferences> by preferencesDataStore(name = "widgets_datastore")

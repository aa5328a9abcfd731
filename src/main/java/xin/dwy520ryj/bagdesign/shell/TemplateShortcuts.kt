/*
 * Keeps two ordered lists of template ids, favorites and recently used, in Compose state so
 * readers recompose on change, and mirrors them to SharedPreferences. Both lists are read once at
 * construction. Each change replaces the whole list and writes it back asynchronously with
 * apply(). The lookup helpers turn ids into summaries from a list the caller passes in and skip
 * ids with no match.
 */
package xin.dwy520ryj.bagdesign.shell

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import xin.dwy520ryj.bagdesign.bridge.loopback.ShapeTemplateSummary

// Template id lists are stored as single strings joined with "\u0001".
class TemplateShortcuts(private val defaults: SharedPreferences) {
    var favorites by mutableStateOf(loadFavorites())
        private set
    var recent by mutableStateOf(loadRecent())
        private set

    constructor(context: Context) : this(context.getSharedPreferences("templates", Context.MODE_PRIVATE))

    fun isFavorite(templateId: String): Boolean = favorites.contains(templateId)

    fun toggleFavorite(templateId: String) {
        // Adding puts the id first, so favorites stay newest-first.
        favorites = if (favorites.contains(templateId)) favorites.filterNot { it == templateId } else listOf(templateId) + favorites
        defaults.edit().putString(FAVORITES_KEY, favorites.joinToString("\u0001")).apply()
    }

    fun used(templateId: String) {
        // Moves the id to the front without duplicates and caps the list, e.g. a full list [a..j]
        // after used(k) becomes [k, a..i].
        recent = (listOf(templateId) + recent.filterNot { it == templateId }).take(RECENT_LIMIT)
        defaults.edit().putString(RECENT_KEY, recent.joinToString("\u0001")).apply()
    }

    fun favoriteTemplates(templates: List<ShapeTemplateSummary>): List<ShapeTemplateSummary> =
        favorites.mapNotNull { id -> templates.find { it.templateId == id } }

    // Favorites are left out of the recent list.
    fun recentTemplates(templates: List<ShapeTemplateSummary>, limit: Int = 4): List<ShapeTemplateSummary> =
        recent.filterNot { favorites.contains(it) }.mapNotNull { id -> templates.find { it.templateId == id } }.take(limit)

    /**
     * The empty filter turns a stored empty string into an empty list rather than one blank id.
     */
    private fun loadFavorites() = defaults.getString(FAVORITES_KEY, null)?.split("\u0001")?.filter { it.isNotEmpty() } ?: emptyList()
    private fun loadRecent() = defaults.getString(RECENT_KEY, null)?.split("\u0001")?.filter { it.isNotEmpty() } ?: emptyList()

    companion object {
        private const val FAVORITES_KEY = "templates.favorites"
        private const val RECENT_KEY = "templates.recent"
        const val RECENT_LIMIT = 10
    }
}

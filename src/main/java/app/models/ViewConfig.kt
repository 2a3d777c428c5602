/*
 * Bundles a title, a Context and a StatsCell view type into one value.
 */
package app.models

import android.content.Context

class ViewConfig
(
    val title: String,
    val context: Context,
    val viewType: StatsCell
)

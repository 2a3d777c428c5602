/*
 * Process-wide holder for one ListView, which must be assigned before its first read.
 */
package app.listview

import android.widget.ListView

object SharedListView {
    lateinit var listView: ListView
}

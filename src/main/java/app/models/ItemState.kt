/*
 * Holds a nullable StatsCell type with a low and a high integer.
 */
package app.models

class ItemState
(
    var type: StatsCell?,
    var low: Int,
    var high: Int
){}

/*
 * Holds nullable amount, currency and source strings plus a required percentage string.
 */
package app.percentage

class PercentageRecord
(
    var amount: String?,
    var currency: String?,
    var source: String?,
    var percentage: String
)
{

}

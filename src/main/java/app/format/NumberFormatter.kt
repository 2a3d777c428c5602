/*
 * Turns doubles into display strings. One method cuts the plain digits to a fixed width, and the
 * other two print up to eight decimals with the trailing zeros removed.
 */
package app.format

import java.math.BigDecimal

class NumberFormatter {

    companion object {

        fun formatTruncated(d:Double):String {
            // toPlainString keeps large or tiny values out of scientific notation; NaN and the
            // infinities go through toString.
            var valueString = if (d.isFinite()) BigDecimal.valueOf(d).toPlainString() else d.toString()

           // A minus sign gets one extra character, so 1234.5678 becomes "1234..." and -1234.5678
           // becomes "-1234..".
           if (valueString.first() == '-') {
                if (valueString.length > 6) {
                    valueString = valueString.substring(0,6) + ".."
                }
            } else {
                if (valueString.length > 5) {
                    valueString = valueString.substring(0,5) + ".."
                }
            }
            return valueString
        }

        fun formatDecimal(d:Double):String {

            // String.format uses the default locale, so the decimal separator may be a comma. For
            // example, 1.5 gives "1.50000000", then "1.5", and 2.0 ends as "2".
            var valueString = String.format("%.8f",d).replace(Regex("0*$"),"")
            if (valueString.last() == '.') {
                valueString = valueString.dropLast(1)
            }
            if (valueString.last() == ',') {
                valueString = valueString.dropLast(1)
            }

            return valueString
        }

        /**
         * Follows the same steps as formatDecimal, so it returns the same output for the same
         * input.
         */
        fun formatPlainDecimal(d:Double):String {
            var valueString = String.format("%.8f",d).replace(Regex("0*$"),"")
            if (valueString.last() == '.') {
                valueString = valueString.dropLast(1)
            }

            if (valueString.last() == ',') {
                valueString = valueString.dropLast(1)
            }

            return valueString
        }

    }
}

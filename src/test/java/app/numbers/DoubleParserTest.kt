package app.numbers

import org.junit.Assert.assertEquals
import org.junit.Test

class DoubleParserTest {
    @Test
    fun unparsableTextGivesTheFallback() {
        assertEquals(2.5, DoubleParser.parseDoubleOrDefault("2.5", 1.0), 0.0)
        assertEquals(1.0, DoubleParser.parseDoubleOrDefault("abc", 1.0), 0.0)
        assertEquals(1.0, DoubleParser.parseDoubleOrDefault(null, 1.0), 0.0)
    }
}

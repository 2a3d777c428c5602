/*
 * Mutable pair of nullable strings, reachable both as public fields and through matching getters
 * and setters on those same fields.
 */
package app.pairs;

import org.jetbrains.annotations.Nullable;

/*
 * Holds a string pair.
 */
public final class StringPair {
    @Nullable
    public String first;
    @Nullable
    public String second;

    /**
     * Either value may be null, and both are stored exactly as passed.
     */
    public StringPair(@Nullable String first, @Nullable String second) {
        this.first = first;
        this.second = second;
    }

    @Nullable
    public final String getFirst() {
        return first;
    }

    @Nullable
    public final String getSecond() {
        return second;
    }

    public final void setFirst(@Nullable String first) {
        this.first = first;
    }

    public final void setSecond(@Nullable String second) {
        this.second = second;
    }
}

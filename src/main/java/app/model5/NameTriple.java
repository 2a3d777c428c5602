/*
 * Mutable holder of three nullable strings. Each value is reachable through a public field and
 * through a getter/setter pair that reads or writes that same field directly, without checks or
 * copying.
 */
package app.model5;

import org.jetbrains.annotations.Nullable;

/*
 * Groups three text values.
 */
public final class NameTriple {
    @Nullable
    public String first;
    @Nullable
    public String second;
    @Nullable
    public String third;

    /**
     * Any argument may be null; values are stored exactly as given, and later sets simply
     * overwrite them.
     */
    public NameTriple(@Nullable String first, @Nullable String second, @Nullable String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Nullable
    public final String getFirst() {
        return first;
    }

    @Nullable
    public final String getThird() {
        return third;
    }

    @Nullable
    public final String getSecond() {
        return second;
    }

    public final void setFirst(@Nullable String first) {
        this.first = first;
    }

    public final void setThird(@Nullable String third) {
        this.third = third;
    }

    public final void setSecond(@Nullable String second) {
        this.second = second;
    }
}

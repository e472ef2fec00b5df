package pairs;

/**
 * Two values, readable as first and second.
 */
public final class ValuePair<F, S> {
    public final F first;
    public final S second;

    private ValuePair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> ValuePair<F, S> of(F first, S second) {
        return new ValuePair<>(first, second);
    }
}

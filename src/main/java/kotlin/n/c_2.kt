package kotlin.n

/**
 * An element kind of which a context holds at most one: its companion object is its key, so
 * `context[c_2]` finds it. d_2.plus keeps it outermost.
 */
public interface c_2 : d_2.b_2 {
    public companion object Key : d_2.c_2<c_2>

    public override val key: d_2.c_2<*> get() = Key
}

package kotlin.n

/**
 * An element kind of which a context holds at most one: its companion object is its key, so
 * `context[ContinuationInterceptor]` finds it. CoroutineContext.plus keeps it outermost.
 */
public interface ContinuationInterceptor : CoroutineContext.Element {
    public companion object Key : CoroutineContext.Key<ContinuationInterceptor>

    public override val key: CoroutineContext.Key<*> get() = Key
}

package kotlin.n

/**
 * The empty context: it holds no element, so every lookup gives null and a fold gives back its
 * initial value.
 */
public object EmptyCoroutineContext : CoroutineContext {
    public override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = null

    public override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = initial

    public override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = this
}

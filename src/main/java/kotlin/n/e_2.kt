package kotlin.n

/**
 * The empty context: it holds no element, so every lookup gives null and a fold gives back its
 * initial value.
 */
public object e_2 : d_2 {
    public override fun <E : d_2.b_2> get(key: d_2.c_2<E>): E? = null

    public override fun <R> fold(initial: R, operation: (R, d_2.b_2) -> R): R = initial

    public override fun minusKey(key: d_2.c_2<*>): d_2 = this
}

package kotlin.n

public interface d_2 {

    public operator fun <E : b_2> get(key: c_2<E>): E?

    public fun <R> fold(initial: R, operation: (R, b_2) -> R): R

    /**
     * Folds each element of context into this one, removing its key first, so a right-hand element
     * replaces a left one with the same key.
     */
    public operator fun plus(context: d_2): d_2 =
        if (context === e_2) this else
            context.fold(this) { acc, element ->
                val removed = acc.minusKey(element.key)
                if (removed === e_2) element else {
                    // the interceptor is moved to the outermost position
                    val interceptor = removed[kotlin.n.c_2]
                    if (interceptor == null) kotlin.n.b_2(removed, element) else {
                        val left = removed.minusKey(kotlin.n.c_2)
                        if (left === e_2) kotlin.n.b_2(element, interceptor) else
                            kotlin.n.b_2(kotlin.n.b_2(left, element), interceptor)
                    }
                }
            }

    public fun minusKey(key: c_2<*>): d_2

    public interface c_2<E : b_2>

    public interface b_2 : d_2 {
        public val key: c_2<*>

        /**
         * An element answers only for its own key; any other key gives null.
         */
        public override operator fun <E : b_2> get(key: c_2<E>): E? =
            @Suppress("UNCHECKED_CAST")
            if (this.key == key) this as E else null

        public override fun <R> fold(initial: R, operation: (R, b_2) -> R): R =
            operation(initial, this)

        public override fun minusKey(key: c_2<*>): d_2 =
            if (this.key == key) e_2 else this
    }

}

package kotlin.n

/**
 * A context made of a left context and one element added on its right. Keys are unique in it,
 * as CoroutineContext.plus removes an element's key before adding it.
 */
public class CombinedContext(private val left: CoroutineContext, private val element: CoroutineContext.Element) : CoroutineContext {

    /** The element itself is asked first, then the left part, from right to left. */
    public override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        var current = this
        while (true) {
            current.element[key]?.let { return it }
            val next = current.left
            if (next is CombinedContext) {
                current = next
            } else {
                return next[key]
            }
        }
    }

    /** Folds the left part first, so elements are visited from left to right. */
    public override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        operation(left.fold(initial, operation), element)

    public override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }
}

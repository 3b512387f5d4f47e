package kotlin.n

/**
 * A context made of a left context and one element added on its right. Keys are unique in it,
 * as d_2.plus removes an element's key before adding it.
 */
public class b_2(private val left: d_2, private val element: d_2.b_2) : d_2 {

    /** The element itself is asked first, then the left part, from right to left. */
    public override fun <E : d_2.b_2> get(key: d_2.c_2<E>): E? {
        var current = this
        while (true) {
            current.element[key]?.let { return it }
            val next = current.left
            if (next is b_2) {
                current = next
            } else {
                return next[key]
            }
        }
    }

    /** Folds the left part first, so elements are visited from left to right. */
    public override fun <R> fold(initial: R, operation: (R, d_2.b_2) -> R): R =
        operation(left.fold(initial, operation), element)

    public override fun minusKey(key: d_2.c_2<*>): d_2 {
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            newLeft === e_2 -> element
            else -> b_2(newLeft, element)
        }
    }
}

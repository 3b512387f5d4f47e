/*
 * Tests the CoroutineContext of this package. Adding an element replaces the one with the same
 * key, and the new one moves to the end. An interceptor is kept last whatever the order of
 * addition and is found by its own key. Removing every key returns the EmptyCoroutineContext
 * object itself.
 */
package kotlin.n

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CoroutineContextTest {
    private class Named(val name: String, override val key: CoroutineContext.Key<*>) : CoroutineContext.Element
    private object A : CoroutineContext.Key<Named>
    private object B : CoroutineContext.Key<Named>
    private class Interceptor : ContinuationInterceptor

    /**
     * Folds from the first element to the last; the empty list is the start value, and any element
     * that is not Named is listed as "interceptor".
     */
    private fun CoroutineContext.names() = fold(listOf<String>()) { acc, e -> acc + ((e as? Named)?.name ?: "interceptor") }

    @Test
    fun rightHandElementReplacesLeftOneWithSameKey() {
        val context = Named("a1", A) + Named("b", B) + Named("a2", A)
        assertEquals("a2", context[A]!!.name)
        // a1 is gone, and a2 follows b even though a1 came first.
        assertEquals(listOf("b", "a2"), context.names())
    }

    @Test
    fun interceptorEndsOutermost() {
        val interceptor = Interceptor()
        val context = interceptor + Named("a", A) + Named("b", B)
        // The interceptor was added first but is folded last.
        assertEquals(listOf("a", "b", "interceptor"), context.names())
        // The interceptor is found under ContinuationInterceptor's own key.
        assertSame(interceptor, context[ContinuationInterceptor])
    }

    @Test
    fun minusKeyOfTheOnlyKeyGivesTheEmptyContext() {
        assertSame(EmptyCoroutineContext, Named("a", A).minusKey(A))
        assertSame(EmptyCoroutineContext, (Named("a", A) + Named("b", B)).minusKey(A).minusKey(B))
    }
}

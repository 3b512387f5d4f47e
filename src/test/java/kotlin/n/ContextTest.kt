package kotlin.n

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ContextTest {
    private class Named(val name: String, override val key: d_2.c_2<*>) : d_2.b_2
    private object A : d_2.c_2<Named>
    private object B : d_2.c_2<Named>
    private class Interceptor : c_2

    private fun d_2.names() = fold(listOf<String>()) { acc, e -> acc + ((e as? Named)?.name ?: "interceptor") }

    @Test
    fun rightHandElementReplacesLeftOneWithSameKey() {
        val context = Named("a1", A) + Named("b", B) + Named("a2", A)
        assertEquals("a2", context[A]!!.name)
        assertEquals(listOf("b", "a2"), context.names())
    }

    @Test
    fun interceptorEndsOutermost() {
        val interceptor = Interceptor()
        val context = interceptor + Named("a", A) + Named("b", B)
        assertEquals(listOf("a", "b", "interceptor"), context.names())
        assertSame(interceptor, context[c_2])
    }

    @Test
    fun minusKeyOfTheOnlyKeyGivesTheEmptyContext() {
        assertSame(e_2, Named("a", A).minusKey(A))
        assertSame(e_2, (Named("a", A) + Named("b", B)).minusKey(A).minusKey(B))
    }
}

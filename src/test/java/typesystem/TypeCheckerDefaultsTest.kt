/*
 * Checks TypeCheckerDefaults.captureType against a context built as a java.lang.reflect.Proxy. Any
 * context method other than the two handled ones throws, so the test also fails if captureType
 * calls anything else.
 */
package typesystem

import java.lang.reflect.Proxy
import model.KotlinType
import model.TypeArgumentMarker
import org.junit.Assert.assertSame
import org.junit.Test

class TypeCheckerDefaultsTest {
    private val captured = object : KotlinType {}
    private val approximated = object : KotlinType {}
    private val marker = object : TypeArgumentMarker {}

    /** The caller's context: only [captured] is a captured type, approximated to [approximated]. */
    private val context = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TypeCheckerContext::class.java)) { _, method, args ->
        when (method.name) {
            "toCapturedTypeInfo" -> marker.takeIf { args[0] === captured }
            "approximateCapturedTypeInfo" -> approximated.takeIf { args[0] === marker && args[1] == true }
            else -> throw UnsupportedOperationException(method.name)
        }
    } as TypeCheckerContext

    @Test
    fun capturedTypeIsApproximatedAndAnyOtherComesBackUnchanged() {
        assertSame(approximated, TypeCheckerContext.TypeCheckerDefaults.captureType(context, captured))
        val plain = object : KotlinType {}
        // For a plain type toCapturedTypeInfo gives null, and captureType returns the very same
        // instance, as assertSame checks by identity.
        assertSame(plain, TypeCheckerContext.TypeCheckerDefaults.captureType(context, plain))
    }
}

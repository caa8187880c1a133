/*
 * Declares the type operations a checker context must provide on top of TypeSystemContext, plus a
 * stateless helper for captured types. The helper does no type logic itself: it asks the context
 * for captured-type info and, if there is some, has the context approximate it.
 */
package typesystem

import model.KotlinType
import model.SimpleType
import model.TypeArgumentMarker
import model.TypeSystemContext
import types.TypeConstructor
import checker.TypeCheckerOptions
import checker.TypeCheckerState

interface TypeCheckerContext : TypeSystemContext {
    fun approximateCapturedType(marker: TypeArgumentMarker): KotlinType
    fun asCapturedType(type: SimpleType): TypeCheckerState
    fun getParameterizedType(type: SimpleType): TypeConstructor
    fun getTypeConstructor(type: SimpleType): TypeConstructor
    fun isMarkedNullable(type: SimpleType): Boolean
    fun isNothingType(type: SimpleType): Boolean
    fun isSubtypeOf(type: KotlinType, options: TypeCheckerOptions): Boolean
    fun makeDefinitelyNotNull(type: KotlinType): KotlinType
    fun makeNullable(type: KotlinType): KotlinType

    /**
     * Holds no state, so every piece of type knowledge comes from the context passed into each
     * call.
     */
    object TypeCheckerDefaults {
        // Returns the approximated type when the type is captured, otherwise the type itself
        fun captureType(context: TypeCheckerContext, type: KotlinType): KotlinType {
            // A null result is the only sign that nothing is captured, and the input then comes
            // back unchanged.
            val capturedInfo = context.toCapturedTypeInfo(type)
            if (capturedInfo == null) {
                return type
            } else {
                return context.approximateCapturedTypeInfo(capturedInfo, true)
            }
        }
    }
}

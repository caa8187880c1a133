/*
 * Declares the type marker interfaces and the context that turns a captured type into its info and
 * approximates that info back to a type.
 */
package model

interface KotlinType

interface SimpleType : KotlinType

interface TypeArgumentMarker

interface TypeSystemContext {
    /** What makes [type] a captured type, or null when it is not captured. */
    fun toCapturedTypeInfo(type: KotlinType): TypeArgumentMarker?

    fun approximateCapturedTypeInfo(info: TypeArgumentMarker, toSuper: Boolean): KotlinType
}

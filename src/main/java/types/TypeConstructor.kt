/*
 * Declares an empty marker interface for type constructors.
 */
package types

interface TypeConstructor

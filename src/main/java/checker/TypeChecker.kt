/*
 * Declares two empty marker interfaces for a type checker's options and state.
 */
package checker

interface TypeCheckerOptions

interface TypeCheckerState

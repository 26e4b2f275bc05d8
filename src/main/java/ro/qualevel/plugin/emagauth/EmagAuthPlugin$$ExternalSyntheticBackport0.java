/*
 * Declares an empty final class, with no fields or methods.
 */
package ro.qualevel.plugin.emagauth;

public final class EmagAuthPlugin$$ExternalSyntheticBackport0 {
}

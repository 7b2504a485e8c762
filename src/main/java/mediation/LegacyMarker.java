/*
 * Deprecated interface with no members, usable only as a type tag.
 */
package mediation;

@Deprecated
public interface LegacyMarker {}

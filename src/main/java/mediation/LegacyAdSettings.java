/*
 * Deprecated interface that adds nothing to MediationSettings beyond its own type.
 */
package mediation;

@Deprecated
public interface LegacyAdSettings extends MediationSettings {

}

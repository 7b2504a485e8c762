/*
 * Final MediationAdConfiguration subtype with no members of its own; parameters non-null by
 * default.
 */
package mediation;

import com.google.android.gms.ads.mediation.MediationAdConfiguration;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class BannerAdConfiguration extends MediationAdConfiguration {}

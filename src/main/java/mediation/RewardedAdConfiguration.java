/*
 * Adds no members to MediationAdConfiguration; final, parameters non-null by default.
 */
package mediation;

import com.google.android.gms.ads.mediation.MediationAdConfiguration;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class RewardedAdConfiguration extends MediationAdConfiguration {}

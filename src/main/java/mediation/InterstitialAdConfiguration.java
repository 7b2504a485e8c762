/*
 * Adds nothing to MediationAdConfiguration; final, with parameters treated as non-null by default.
 */
package mediation;

import com.google.android.gms.ads.mediation.MediationAdConfiguration;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class InterstitialAdConfiguration extends MediationAdConfiguration {}

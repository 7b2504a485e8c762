package mediation;

import androidx.annotation.NonNull;

import javax.annotation.ParametersAreNonnullByDefault;

import adconfig.AdConfiguration;

/**
 * @param <MediationAdT> the mediation ad type
 * @param <MediationAdCallbackT> the mediation ad callback type
 */
@ParametersAreNonnullByDefault
public interface MediationAdLoader<MediationAdT, MediationAdCallbackT> {

    void initialize(@NonNull AdConfiguration adConfiguration);

}

/*
 * Deprecated contract reporting testing and enabled flags, a non-null keyword set and a version.
 */
package mediation;

import androidx.annotation.NonNull;

import java.util.Set;

@Deprecated
public interface MediationSettings {

    @Deprecated
    boolean isTesting();

  boolean isEnabled();

  @NonNull
  Set<String> getKeywords();

  int getVersion();

}

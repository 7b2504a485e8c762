/*
 * Single-method contract for objects that can hand out a VideoController.
 */
package mediation;

import ads.VideoController;

public interface VideoControllerProvider {
  VideoController getVideoController();
}

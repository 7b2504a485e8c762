package com.soltenia.artflow;

import com.soltenia.artflow.widget.CalibrationSandboxView;

/**
 * Runs when every target of the calibration grid has been hit: stores the data, tells so and
 * closes the screen.
 */
final class CalibrationDoneListener implements CalibrationSandboxView.OnCalibrationDoneListener {
    final Calibration calibration;

    CalibrationDoneListener(Calibration calibration) {
        this.calibration = calibration;
    }

    @Override
    public void notifyCalibrationDone() {
        Calibration.saveCalibration(calibration);
        Calibration.showCalibrationSaved(calibration, 0);
        calibration.handler.post(calibration::finish);
    }
}

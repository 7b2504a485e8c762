package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's AppCompat screens (Editor, settings, calibration, gallery details,
 * crash report prompt).
 */
public class BaseActivity extends AppCompatActivity {
}

package lornerio.shadow.lornerio;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Each preference is stored under its key in the default shared preferences,
 * where the other screens read it through PreferenceManager.
 */
public class SettingActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

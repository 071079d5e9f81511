package yo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of notification and widget taps: passes its intent (action, data, extras, flags) on to MainActivity and closes.
 */
public class MainProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getIntent());
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}

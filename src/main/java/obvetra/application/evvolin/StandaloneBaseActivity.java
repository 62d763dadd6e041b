package obvetra.application.evvolin;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens that stand alone, without the drawer and without ads (login intro, mode
 * change, settings, alarm message, button reorder). They set their content view themselves.
 */
public abstract class StandaloneBaseActivity extends AppCompatActivity {
}

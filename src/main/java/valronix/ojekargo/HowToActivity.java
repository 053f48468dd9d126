/*
 * Shows a portrait-only screen whose title and close button use a font bundled with the app;
 * pressing close finishes the activity.
 */
package valronix.ojekargo;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shown after registration: tells the new driver what happens next.
 */
public class HowToActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // createFromAsset throws if the font file is missing from the assets' fonts folder, so
        // that file must ship with the app.
        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");
        ((TextView) findViewById(R.id.titleDesc)).setTypeface(tf);
        ((Button) findViewById(R.id.buttonClose)).setTypeface(tf);
    }

    /**
     * The View parameter lets the layout bind this method as an onClick handler; the view itself
     * is not used.
     */
    public void close_activity(View view) {
        finish();
    }
}

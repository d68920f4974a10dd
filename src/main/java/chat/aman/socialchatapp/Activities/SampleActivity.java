/*
 * Shows the activity_sample layout and enables the support action bar's up arrow. The guard covers
 * themes that provide no action bar, in which case getSupportActionBar returns null.
 */
package chat.aman.socialchatapp.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import chat.aman.superstud.R;

public class SampleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample);
        Toolbar toolbar =  findViewById(R.id.Appbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}

/*
 * Help screen that shows the app version and opens an email app for contacting support. The status
 * bar colour follows the logged user's role, and a tap on the action button builds a mailto intent
 * with a localized subject.
 */
package profes.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pekiz.gsk.pekizprofes.R;

import profes.database.LocalDatabase;
import profes.model.LoggedUser;

public class HelpActivity extends AppCompatActivity implements View.OnClickListener
{
    private static final String EMAIL = "support@helpdesk.example";
    private static final String TAG = "HelpActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.actionButton).setOnClickListener(this);
        Window window = getWindow();
        LocalDatabase db = new LocalDatabase(this);
        LoggedUser user = db.getMe();
        // Roles 1 and 2 get the purple bar; every other role gets yellow.
        if(user.role == 1 || user.role == 2) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.purple_4kidz));
        }
        else {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.yellow_4kidz));
        }

        // Looks up this app's own package; if the lookup fails, the version label keeps the text
        // from the layout.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            TextView versionLabel = findViewById(R.id.version);
            versionLabel.setText("Ver." + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v)
    {
        try{
            // The subject is percent-encoded so spaces and accents survive in the URI, and cc is
            // left empty.
            String uriText = "mailto:" + EMAIL + "?cc=&subject=" + Uri.encode(getResources().getString(R.string.help_subject));
            // ACTION_SENDTO with a mailto URI is offered only to email apps.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse(uriText));
            try {
                startActivity(emailIntent);
                // The screen closes only after an email app has been found; otherwise the error is
                // logged and the screen stays open.
                finish();
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "error correo");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}

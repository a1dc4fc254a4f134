// Stand-in for androidx appcompat's activity (Google's repository is not reached here): a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * A plain Activity in this stub; AndroidX's extends FragmentActivity and adds app bar support.
 */
public class AppCompatActivity extends Activity {
}

// Stand-in for AndroidX AppCompat's AppCompatActivity, which the registries here do not serve:
// a plain platform Activity.
package androidx.appcompat.app;

/**
 * Plain Activity; AppCompat's action bar and theme support are absent.
 */
public class AppCompatActivity extends android.app.Activity {
}

/*
 * These Robolectric tests drive MainActivity through its views the way a user would: typing a
 * package name, clicking buttons, picking from a dialog. They then check the result TextView,
 * toasts, the clipboard and the next started intent. setUp installs fake packages into the shadow
 * package manager before building the activity, and the helpers below all act on the shared
 * activity field.
 */
package sign.alicom.com.appsignget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // MD5 of the ASCII bytes "abc" and of no bytes, worked out apart from the app.
    private static final String MD5_ABC = "900150983cd24fb0d6963f7d28e17f72";
    private static final String MD5_EMPTY = "d41d8cd98f00b204e9800998ecf8427e";

    private MainActivity activity;

    @Before
    public void setUp() {
        // Two user apps are installed out of name order, and a third is flagged as a system app,
        // so the picker test can show sorting and filtering.
        install("com.b.user", 0, "abc".getBytes());
        install("com.a.user", 0, new byte[0]);
        install("com.system.app", ApplicationInfo.FLAG_SYSTEM, "abc".getBytes());
        // setup() runs the activity through its start-up lifecycle, so its views exist before any
        // test looks them up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Each fake package gets exactly one signature holding the given raw bytes, and the expected
     * signature is the MD5 of those bytes: "abc" gives MD5_ABC and no bytes give MD5_EMPTY.
     */
    private static void install(String name, int flags, byte[] signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        info.signatures = new Signature[] {new Signature(signature)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.packageET)).setText(text);
    }

    /**
     * Takes the typed-name path rather than the picker.
     */
    private void getSignatureOf(String name) {
        type(name);
        click(R.id.getPackageSingBtn);
    }

    private String ret() {
        return ((TextView) activity.findViewById(R.id.ret)).getText().toString();
    }

    @Test
    public void startsAndShowsItsScreen() {
        assertNotNull(activity.findViewById(R.id.packageET));
        assertNotNull(activity.findViewById(R.id.sendBySMSBtn));
        assertEquals("", ret());
    }

    @Test
    public void pickerListsUserAppsSortedAndIsRefusedWhileANameIsTyped() {
        type("com.a.user");
        click(R.id.selectPackageBtn);
        // A non-empty field blocks the picker with a toast, and no dialog is opened.
        assertEquals("您已输入包名，请删除后选择程序", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        type("");
        click(R.id.selectPackageBtn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The system-flagged package is left out, and the app's own package appears among the
        // sorted user apps.
        assertArrayEquals(new CharSequence[] {"com.a.user", "com.b.user", "sign.alicom.com.appsignget"},
                shadowOf(dialog).getItems());
        // Index 1 is com.b.user because the items are sorted a, b, then the app's own package.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("你选择的包名：com.b.user", ret());
    }

    @Test
    public void getsThePickedOrTypedPackagesSignature() {
        click(R.id.selectPackageBtn);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // With the field left empty, the button uses the picked package, so the result is the MD5
        // of "abc".
        click(R.id.getPackageSingBtn);
        assertEquals(MD5_ABC, ret());

        // A name typed after a pick is what the button uses, here giving the empty signature's
        // digest.
        getSignatureOf("com.a.user");
        assertEquals(MD5_EMPTY, ret());
    }

    @Test
    public void signatureNeedsAnInstalledPackage() {
        click(R.id.getPackageSingBtn);
        assertEquals("请先选择程序或输入包名", ShadowToast.getTextOfLatestToast());

        // An unknown name shows a toast prefixed with that name and leaves the result text empty.
        getSignatureOf("com.missing");
        assertEquals("com.missing：获取包名失败", ShadowToast.getTextOfLatestToast());
        assertEquals("", ret());
    }

    @Test
    public void copiesTheSignatureOnceThereIsOne() {
        // Copying before any signature exists is refused with a toast.
        click(R.id.copyClipboardBtn);
        assertEquals("请先选择程序", ShadowToast.getTextOfLatestToast());

        getSignatureOf("com.b.user");
        click(R.id.copyClipboardBtn);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(MD5_ABC, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sendsTheSignatureBySms() {
        getSignatureOf("com.b.user");
        click(R.id.sendBySMSBtn);
        // The SMS intent carries no recipient in its URI, only the digest as the body extra.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("smsto:", intent.getDataString());
        assertEquals(MD5_ABC, intent.getStringExtra("sms_body"));
    }
}

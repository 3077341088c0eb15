/*
 * Lets the user pick an installed non-system app from a list or type a package name, then looks up
 * that package's first signing certificate and shows the string MD5.hexdigest returns for it,
 * which can then be copied to the clipboard or handed to an SMS app. onCreate loads the sorted
 * package list once and wires four buttons that share state through selectedPackageName and
 * selectedPackageSign: the pick dialog sets the name, the signature button sets the sign, and the
 * copy and SMS buttons read it. A package name typed in packageET overrides one picked from the
 * dialog.
 */
package sign.alicom.com.appsignget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainActivity extends Activity {

    private TextView retTV;
    /**
     * Set only by the pick dialog; it stays set after the user types a package name, and the typed
     * name then takes precedence.
     */
    private String selectedPackageName;
    /**
     * Result of the last signature lookup; it is null when that lookup found no matching package,
     * which the copy button treats as empty.
     */
    private String selectedPackageSign;
    private EditText packageET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        retTV = findViewById(R.id.ret);
        packageET = findViewById(R.id.packageET);
        // Scanned once here, so apps installed while the activity is open don't appear until it is
        // recreated; the dialog listener below captures this same array.
        final String[] items = scanLocalInstallAppList(this);

        findViewById(R.id.selectPackageBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking is blocked while text is typed, because the signature button prefers the
                // typed name and would ignore the pick.
                if(!TextUtils.isEmpty(packageET.getText().toString())){

                    Toast.makeText(MainActivity.this, "您已输入包名，请删除后选择程序", Toast.LENGTH_LONG).show();
                    return;
                }
                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("请选择程序")
                        .setIcon(R.drawable.ic_launcher_foreground)
                        .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedPackageName = items[which];
                                retTV.setText("你选择的包名：" + selectedPackageName);

                                dialog.dismiss();
                            }
                        }).create();
                dialog.show();
            }
        });


        findViewById(R.id.getPackageSingBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(selectedPackageName) && TextUtils.isEmpty(packageET.getText().toString())){
                    Toast.makeText(MainActivity.this, "请先选择程序或输入包名", Toast.LENGTH_LONG).show();
                }else{
                    // When a name is typed and an app was also picked, the typed name is the one
                    // looked up.
                    if(!TextUtils.isEmpty(packageET.getText().toString())){
                        selectedPackageSign = getSign(MainActivity.this, packageET.getText().toString());

                    }else{
                        selectedPackageSign = getSign(MainActivity.this, selectedPackageName);

                    }
                    // On a failed lookup getSign returns null, and the text view is set to that
                    // null.
                    retTV.setText(selectedPackageSign);
                }
            }
        });

        findViewById(R.id.copyClipboardBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(selectedPackageSign)){
                    Toast.makeText(MainActivity.this, "请先选择程序", Toast.LENGTH_LONG).show();
                }else{
                    ClipData clipData = ClipData.newPlainText("", selectedPackageSign);

                    ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    clipboardManager.setPrimaryClip(clipData);

                    Toast.makeText(MainActivity.this, "已复制至剪切板", Toast.LENGTH_LONG).show();
                }

            }
        });

        findViewById(R.id.sendBySMSBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // smsto: with no number leaves the recipient to the SMS app; sms_body prefills the
                // message with the current signature.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                intent.putExtra("sms_body", selectedPackageSign);
                startActivity(intent);
            }
        });


    }



    /**
     * Only the first entry of signatures is used for the matching package; if no package matches,
     * a toast is shown and null is returned, so callers must handle null.
     */
    private String getSign(Context context, String packageName) {
        // 通过包管理器获得所有已安装包（含签名）的信息，再按包名查找
        List<PackageInfo> apps = context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (PackageInfo packageInfo : apps) {
            if (packageInfo.packageName.equals(packageName)) {
                return MD5.hexdigest(packageInfo.signatures[0].toByteArray());
            }
        }
        Toast.makeText(MainActivity.this, packageName +"：获取包名失败", Toast.LENGTH_LONG).show();
        return null;
    }

    /**
     * Returns the names of installed packages that lack FLAG_SYSTEM and have a non-null icon,
     * sorted; returns null if reading package info throws anywhere in the loop.
     */
    public static String[] scanLocalInstallAppList(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<MyAppInfo> myAppInfos = new ArrayList<MyAppInfo>();
        String[] ret;
        try {
            List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
            for (int i = 0; i < packageInfos.size(); i++) {
                PackageInfo packageInfo = packageInfos.get(i);
                // Bit test: flags that include FLAG_SYSTEM give a nonzero result, so that package
                // is skipped.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    MyAppInfo myAppInfo = new MyAppInfo();
                    myAppInfo.setAppName(packageInfo.packageName);
                    // Apps whose icon loads as null are left out of the list.
                    if (packageInfo.applicationInfo.loadIcon(packageManager) != null) {
                        myAppInfo.setImage(packageInfo.applicationInfo.loadIcon(packageManager));
                        myAppInfos.add(myAppInfo);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("test", "===============获取应用包信息失败");
            return null;
        }

        ret = new String[myAppInfos.size()];
        for(int i = 0; i< myAppInfos.size(); i++){
            ret[i] = myAppInfos.get(i).getAppName();
        }

        // Arrays.asList returns a view backed by ret, so sorting it sorts ret in place in natural
        // String order, e.g. com.b before com.c.
        Collections.sort(Arrays.asList(ret));

        return ret;
    }

    /**
     * Holds a package name in appName and its icon; only the name is read back when the list is
     * built.
     */
    public static class MyAppInfo {
        private Drawable image;
        private String appName;

        public MyAppInfo(Drawable image, String appName) {
            this.image = image;
            this.appName = appName;
        }

        public MyAppInfo() {}

        public Drawable getImage() {
            return image;
        }

        public void setImage(Drawable image) {
            this.image = image;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

    }
}

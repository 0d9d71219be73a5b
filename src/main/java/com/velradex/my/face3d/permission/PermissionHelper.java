/*
 * Asks for camera and storage runtime permissions and turns the results into toasts, dialogs and
 * callbacks. initialize must run first: it records whether the platform asks at run time (API 23
 * and up), builds pendingPermissions and requests them in one batch with request code 34.
 * checkStoragePermission either runs the given action at once or shows a rationale dialog and then
 * requests one storage permission with code 33. The activity passes its permission results to
 * handlePermissionResult, which tells the two request codes apart. All state is static and shared
 * across callers.
 */
package com.velradex.my.face3d.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velradex.my.face3d.exitpage.ExitPageHelper;

import java.util.ArrayList;

public class PermissionHelper {

    /**
     * Used in every message; initialize replaces it and rebuilds the messages.
     */
    private static String appName = "Funny Photo Editor";
    /**
     * Set from API 23 up; it stays false until initialize runs, so before then
     * checkStoragePermission runs actions at once.
     */
    private static boolean runtimePermissionsRequired = false;
    /**
     * The permission the current code-33 request is for: 0 write, 1 read, 2 camera.
     * handlePermissionResult reads it to pick the branch and the message.
     */
    private static int permissionType;
    /**
     * The batch requested with code 34, in the same order as the request array, so result index i
     * matches element i.
     */
    private static ArrayList<PermissionType> pendingPermissions;
    /**
     * Replaced by updateMessages during initialize.
     */
    private static String storageMessage = "To Use Your Photos in this App, allow " + appName + " to Access Storage";

    private static String cameraMessage = "To Capture Photos using your device Camera, allow " + appName + " to Capture photos";

    /**
     * Opens this app's system details page, where the user can grant permissions by hand; a null
     * activity does nothing.
     */
    private static void openAppSettings(final Activity activity) {

        if (activity != null) {

            Intent i = new Intent();

            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The package: URI selects this app's page.
            i.setData(Uri.parse("package:" + activity.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(i);
            Toast.makeText(activity, "Click on Permissions", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shown when a request was denied and the system will show no rationale; OK leads to app
     * settings, and Cancel only closes.
     */
    private static void showPermissionDialog(final Activity activity, String message) {

        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setTitle(appName)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings(activity);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create().show();

    }

    // Uses your custom layout

    private static void showPermissionRationale(final Context context, final int permType, String message) {
        // The context must be an Activity, or the cast fails. permType maps to a permission and
        // its denial toast: 0 write, 1 read, 2 camera; any other value asks for read and gives an
        // empty toast.
        final Activity activity = (Activity) context;
        final String permission;
        String tempMess = "";
        if (permType == 1 ) { // READ Case
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            tempMess = "Sorry.. images cannot be retrieved, please allow storage permission in app settings, to see images";
        } else if (permType == 0) { // WRITE Case
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            tempMess = "Sorry.. images can not be stored, please allow storage permission in app settings";
        } else if (permType == 2 ) { // Camera Case
            permission = Manifest.permission.CAMERA;
            tempMess = "Sorry.. Camera can not be Accessed, please allow Camera permission in app settings";
        } else permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        // When the system says a rationale is due, a dialog built here explains first; otherwise
        // the system prompt is shown directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);

            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setBackgroundColor(Color.WHITE);

            // The dialog's view tree is built in code: the message on top and a row of two buttons
            // below it.
            LinearLayout l_top = new LinearLayout(activity);
            l_top.setOrientation(LinearLayout.VERTICAL);
            l_top.setBackgroundColor(Color.WHITE);
            l_top.setPadding(20, 20, 20, 20);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 20, 0, 10);

            final TextView txt = new TextView(activity);
            txt.setLayoutParams(params);
            txt.setTextColor(Color.BLACK);
            txt.setGravity(Gravity.CENTER);

            l_top.addView(txt);

            LinearLayout horizontalLinLayout = new LinearLayout(activity);
            horizontalLinLayout.setOrientation(LinearLayout.HORIZONTAL);
            horizontalLinLayout.setBackgroundColor(Color.WHITE);
            // A weight sum of 2, with weight 1 on each button, gives each button half the row.
            horizontalLinLayout.setWeightSum(2);

            LinearLayout.LayoutParams hlinParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            hlinParams.setMargins(0, 30, 0, 30);
            horizontalLinLayout.setLayoutParams(hlinParams);

            final TextView txtCancel = new TextView(activity);
            txtCancel.setText("Not Now");
            txtCancel.setTextSize(20);
            LinearLayout.LayoutParams cancelparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            txtCancel.setLayoutParams(cancelparams);
            txtCancel.setTextColor(Color.parseColor("#009688"));
            txtCancel.setGravity(Gravity.CENTER);
            txtCancel.setTypeface(Typeface.DEFAULT_BOLD);
            horizontalLinLayout.addView(txtCancel);


            final TextView txtContinue = new TextView(activity);
            txtContinue.setText("Continue");
            txtContinue.setTextSize(20);
            txtContinue.setTypeface(Typeface.DEFAULT_BOLD);
            txtContinue.setGravity(Gravity.CENTER);
            txtContinue.setTextColor(Color.parseColor("#009688"));
            LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            txtContinue.setLayoutParams(continueParams);


            horizontalLinLayout.addView(txtContinue);


            l_top.addView(horizontalLinLayout);
            dialog.setContentView(l_top);

            txt.setText(message);
            // Copied into a final local so the click listener can capture it.
            final String toastMessage = tempMess;
            txtCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Declining here only dismisses and toasts; no request is made, so no result
                    // reaches handlePermissionResult.
                    Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
                }
            });
            txtContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                    } finally {
                        // The request is posted 100 ms after the dismiss rather than sent at once;
                        // the finally block posts it even if dismiss throws.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Request code 33 routes the result to the single-permission
                                // branch of handlePermissionResult.
                                ActivityCompat.requestPermissions(activity, new String[]{permission}, 33);
                            }
                        }, 100);
                    }
                }
            });
            dialog.show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 33);
        }
    }

    /**
     * Maps each PermissionType to its manifest name in list order and asks for all of them in one
     * call with code 34; an empty list asks for nothing.
     */
    private static void requestPermissions(Activity activity, ArrayList<PermissionType> permission) {
        if (permission.size() > 0) {
            String[] shouldRequest = new String[permission.size()];
            for (int i = 0; i < shouldRequest.length; i++) {
                final PermissionType perm = permission.get(i);
                if (perm == PermissionType.READ) shouldRequest[i] = Manifest.permission.READ_EXTERNAL_STORAGE;
                else if (perm == PermissionType.WRITE) shouldRequest[i] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                else if (perm == PermissionType.CAMERA) shouldRequest[i] = Manifest.permission.CAMERA;

            }
            ActivityCompat.requestPermissions(activity, shouldRequest, 34);
        }
    }

    /**
     * Sets the app name, decides whether runtime requests apply and fills pendingPermissions. On
     * the first run, before the "first_time" preference is saved, it asks for everything not
     * granted. Later it asks again only where the system would show a rationale, so permissions
     * denied with "don't ask again" are not requested.
     */
    public static void initialize(Activity activity, String appName) {
        PermissionHelper.appName = appName;
        updateMessages();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean isFirstTime = sharedPreferences.getBoolean("first_time", true);
        runtimePermissionsRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        pendingPermissions = new ArrayList<>();
        if (runtimePermissionsRequired) {
            // Camera is queued when it is not granted and either this is the first run or a
            // rationale is due.
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    && ((isFirstTime || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
            ))){
                pendingPermissions.add(PermissionType.CAMERA);
            }
            // Storage is queued when either read or write is missing, under the same
            // first-run-or-rationale test.
            if((ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    && ((isFirstTime || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)))){
                // Both storage permissions are asked for, since the storage actions need both.
                pendingPermissions.add(PermissionType.READ);
                pendingPermissions.add(PermissionType.WRITE);
            }
            if (pendingPermissions.size() > 0) {
                requestPermissions(activity, pendingPermissions);
            }
            // Cleared only inside the runtime branch, after the batch has been sent.
            if(isFirstTime)
            sharedPreferences.edit().putBoolean("first_time", false).apply();
        }
    }

    /**
     * Rebuilds both messages so they use the current appName.
     */
    private static void updateMessages() {
        storageMessage = "To Store/Get Photos from your device, allow " + appName + " to Access photos";
        cameraMessage = "To Capture Photos using your device Camera, allow " + appName + " to Capture photos";
    }

    /**
     * Runs the action at once when no runtime request is needed or both storage permissions are
     * granted. Otherwise it records permissionType and takes the rationale path with code 33; the
     * action is neither run nor queued, and only the listener in handlePermissionResult reacts to
     * a later grant. Example: read granted and write denied give 0, while read denied and write
     * granted give 1.
     */
    public static void checkStoragePermission(Activity context, PermissionAction action) {
        if (runtimePermissionsRequired && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)) {
            // Asks for the storage permission that is missing, write first.
            permissionType = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ? 0 : 1;
            showPermissionRationale(context, permissionType, storageMessage);
        } else {
            action.execute();
        }
    }

    /**
     * Returns true when the request code is 33 or 34, so the caller knows the result was handled
     * here, and false for any other code. Results for code 34 depend on the pendingPermissions
     * that initialize built.
     */
    public static boolean handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, PermissionListener listener) {
        boolean isFinal = false;
        if (requestCode == 34) {
            String permission;
            int i;
            for (i = 0; i < permissions.length; i++) {
                permission = permissions[i];
                // Relies on the results coming in the order requestPermissions built the array
                // from pendingPermissions.
                final PermissionType perm = pendingPermissions.get(i);
                String tempMess = "";
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    // A toast is shown only when the system still allows asking again; a denial
                    // with "don't ask again" passes silently in this branch.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        switch (perm) {
                            case READ:
                                tempMess = "Sorry.. images cannot be retrieved, please allow storage permission in app settings, to see images";
                                break;
                            case WRITE:
                                tempMess = "Sorry.. images can not be stored, please allow storage permission in app settings";
                                break;
                            case CAMERA:
                                tempMess = "Sorry.. Camera can not be Accessed, please allow Camera permission in app settings";
                                break;
                        }
                        Toast.makeText(activity, tempMess, Toast.LENGTH_LONG).show();
                    }
                } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED && (perm == PermissionType.READ || perm == PermissionType.WRITE)) {
                    // A granted storage permission shows the exit page unless
                    // ExitPageHelper.exitPageShown is already set.
                    if(!ExitPageHelper.exitPageShown) {
                        ExitPageHelper.showExitPage(activity);
                    }
                }
            }
            isFinal = true;
        } else if (requestCode == 33) {
            // An interrupted request brings empty arrays: a cancellation, so nothing is done.
            if (grantResults.length == 0) {
                return true;
            }
            // Only the first result is read, since a code-33 request asks for one permission;
            // permissionType, set before the request, picks the branch.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (permissionType) {
                    case 0:
                    case 1:
                        // A storage grant calls onGranted before the exit page check.
                        listener.onGranted();
                        if(!ExitPageHelper.exitPageShown) {
                            ExitPageHelper.showExitPage(activity);
                        }
                        break;
                    case 2: // Camera
                        listener.onDeclined();
                        break;
                }
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) { // Means another request will happen to grant permission .. Show just descriptive message
                    String tempMess = null;
                    switch (permissionType) {
                        case 0:
                            tempMess = "Sorry.. images can not be stored, please allow storage permission in app settings";
                            break;
                        case 1:
                            tempMess = "Sorry.. images cannot be retrieved, please allow storage permission in app settings, to see images";
                            break;
                        case 2:
                            tempMess = "Sorry.. Camera can not be Accessed, please allow Camera permission in app settings";
                            break;
                    }
                    if (tempMess != null)
                        Toast.makeText(activity, tempMess, Toast.LENGTH_LONG).show();
                } else {  // Permission not granted
                    // When no rationale is due after a denial, the permission can only be granted
                    // from settings, so a dialog leading there is shown.
                    switch (permissionType) {
                        case 0:
                            showPermissionDialog(activity, "You need to allow Access to Storage for Store images");
                            break;
                        case 1:
                            showPermissionDialog(activity, "You need to allow Access to Storage to use your images in this App");
                            break;
                        case 2:
                            showPermissionDialog(activity, "You need to allow Access to Camera to capture images in this App ");
                            break;
                    }
                }
            }
            // Code 33 always counts as handled, including the empty-array case above.
            isFinal = true;
        }
        return isFinal;
    }

    /**
     * Used only for the code-34 batch; the code-33 path uses the int permissionType instead.
     */
    private enum PermissionType {
        READ, WRITE, CAMERA
    }

    /**
     * Callback for code-33 results; onGranted runs after a storage grant.
     */
    public interface PermissionListener {
        void onGranted();

        void onDeclined();
    }

    /**
     * Work that checkStoragePermission runs at once when storage access is already available.
     */
    public interface PermissionAction {
        void execute();
    }

}

/*
 * Shows one face image passed in the "obj" extra and offers actions on it: step through
 * CreationDisplayActivity.creations with back and forward, delete it after a confirmation dialog,
 * copy it to external storage and record it, set it as live wallpaper, or send it to a listed app.
 * onCreate wires all of this up. The listeners share the mutable fields imagePath, creation,
 * position and lastPosition, so each action works on whichever creation is shown at that moment.
 * Setting the wallpaper first writes the creation's part choices to default shared preferences and
 * then starts the wallpaper picker. Share targets come from queryShareTargets and appear in a grid
 * through ShareAdapter.
 */
package com.velradex.my.face3d;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.velradex.my.face3d.data.AppComponent;
import com.velradex.my.face3d.data.ShareData;
import com.velradex.my.face3d.serializer.CreationSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Activity to share created face.
 */

public class ShareActivity extends AppCompatActivity {
    /**
     * Static, so it outlives this activity. onCreate resets it to false, and it becomes true only
     * after a confirmed delete succeeds.
     */
    public static boolean deleted = false;
    /**
     * Path of the image being shown. Navigation replaces it with the selected creation's path, and
     * a successful save points it at the new copy, so sharing sends whatever this holds at click
     * time.
     */
    public String imagePath;
    /**
     * Works with wallSaved: the save button treats the image as already saved only when both are
     * true.
     */
    public boolean saved = false;
    ImageView preview;
    ScrollView scrollView;
    ArrayList<ItemInfo> shareTargets = new ArrayList<ItemInfo>();
    /**
     * Position of the last image loaded. The navigation listeners compare it with position to skip
     * reloading when clamping leaves the position unchanged.
     */
    int lastPosition = 0;
    private ShareData creation;
    private boolean wallSaved;
    private Dialog confirmDialog;
    /**
     * Seeded from CreationDisplayActivity.selectedPosition and used as the index into
     * CreationDisplayActivity.creations.
     */
    private int position = 0;
    /**
     * Taken from the "index" extra: the number of creations, so the last valid position is
     * creationCount - 1.
     */
    private int creationCount;
    private SharedPreferences prefs;
    private ImageButton homeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ad shows in two cases: the cooldown has not finished and no ad has been shown, or
        // the cooldown has finished and at least one ad has been shown. For example,
        // adCooldownFinished true with adShownCount 0 shows nothing. In every case the ad must
        // exist and already be loaded.
        if (((!LaunchSettings.adCooldownFinished && LaunchSettings.adShownCount == 0)
                || (LaunchSettings.adCooldownFinished && LaunchSettings.adShownCount > 0))
                && LaunchSettings.interstitialAd != null) {
            if (LaunchSettings.interstitialAd.isLoaded()) {
                LaunchSettings.interstitialAd.show();
            }
        }

        setContentView(R.layout.activity_share);

        prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        deleted = false;

        Toolbar toolbar = findViewById(R.id.toolbar);


        homeButton = findViewById(R.id.home);
        setSupportActionBar(toolbar);
        homeButton.getDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.meterial0),
                PorterDuff.Mode.SRC_ATOP);

        preview = findViewById(R.id.gif);

        scrollView = findViewById(R.id.scrollView1);
        // Posting the scroll runs it after the view is laid out, so the jump to the top applies to
        // the measured content.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });

        final ImageButton forwardButton = findViewById(R.id.forward);
        final ImageButton backButton = findViewById(R.id.backword);

        final Button save = findViewById(R.id.sh_save);
        Button setWall = findViewById(R.id.sh_setwall);
        Button delete = findViewById(R.id.sh_delete);

        // getExtras() is used without a null check, so this activity expects to be started with
        // extras. isCreation selects delete mode (true) or save mode (false).
        boolean isCreation = getIntent().getExtras().getBoolean("isCreation",
                false);

        creation = (ShareData) getIntent().getExtras()
                .getSerializable("obj");
        imagePath = creation.getImagePath();

        // Creation mode offers delete instead of save. The other mode hides both navigation
        // buttons, because it shows a single image.
        if (isCreation) {
            delete.setVisibility(View.VISIBLE);
            save.setVisibility(View.GONE);
            setTitle("My Creations");
        } else {
            forwardButton.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.INVISIBLE);
            save.setVisibility(View.VISIBLE);
            delete.setVisibility(View.GONE);
            setTitle(" ");
        }
        creationCount = getIntent().getExtras().getInt(
                "index");

        // finish() only asks the activity to close, so the rest of onCreate still runs after it is
        // called here.
        if (imagePath != null) {
            final Bitmap bitmap = BitmapFactory
                    .decodeFile(imagePath);
            if (bitmap == null) {
                finish();
            }
            preview.setImageBitmap(bitmap);
        } else {
            finish();
            Toast.makeText(this, "PAHT NOT FOUND", Toast.LENGTH_SHORT).show();
        }

        // Both fields start at the same index, so the first forward or back click compares against
        // the starting image.
        position = CreationDisplayActivity.selectedPosition;
        lastPosition = position;

        // With creationCount = 5: at position 0 back is dimmed and disabled, at position 4 forward
        // is dimmed and disabled, and at position 1 both are enabled (1 < 5 - 1). A position at or
        // past creationCount disables forward.
        if (position < creationCount) {
            if (position <= 0) {
                backButton.setAlpha(0.5f);
                backButton.setClickable(false);
                forwardButton.setAlpha(1.0f);
                forwardButton.setClickable(true);
            } else {
                // middle
                if (position < (creationCount - position)) {
                    backButton.setAlpha(1.0f);
                    backButton.setClickable(true);
                    forwardButton.setAlpha(1.0f);
                    forwardButton.setClickable(true);
                }
            }

            // This runs after the branch above, so the last-position state wins when both apply.
            // For example, creationCount 1 and position 0 end with back enabled and forward
            // disabled.
            if (position == (creationCount - 1)) {
                backButton.setAlpha(1.0f);
                backButton.setClickable(true);
                forwardButton.setAlpha(0.5f);
                forwardButton.setClickable(false);
            }
        } else {
            backButton.setAlpha(1.0f);
            backButton.setClickable(true);
            forwardButton.setAlpha(0.5f);
            forwardButton.setClickable(false);
        }

        confirmDialog = null;

        // Built once and reused by every delete click. The window has no title and a transparent
        // background, so only the alert_dialog layout is visible.
        confirmDialog = new Dialog(this,
                R.style.DialogSlideAnimationTopDown);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.alert_dialog, null);
        confirmDialog.setContentView(dialogView);
        confirmDialog.setCancelable(true);
        confirmDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.getWindow().setGravity(Gravity.CENTER);

        final Button btnNo = dialogView.findViewById(R.id.no);
        final Button btnYes = dialogView.findViewById(R.id.yes);

        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                confirmDialog.cancel();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                confirmDialog.cancel();

                // When the file is already gone, the dialog just closes and nothing else happens.
                File toBeDeleted = new File(imagePath);
                if (toBeDeleted.exists()) {
                    // The database entry is removed only after the file delete succeeds. It is
                    // keyed by the bare file name, the same key saveCreation uses below.
                    if (FileUtils.deleteFile(imagePath)) {
                        AppComponent helper = new AppComponent(
                                ShareActivity.this);
                        helper.deleteCreation(toBeDeleted.getName());
                        helper.close();
                        // Returns the launching intent with "deleted_path" added, so the caller
                        // can tell which image was removed.
                        Intent data = getIntent();
                        data.putExtra("deleted_path", imagePath);
                        setResult(Activity.RESULT_OK, data);
                        deleted = true;
                        finish();
                    } else {
                        Toast.makeText(ShareActivity.this,
                                "Something wrong", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // This is a second pass on the same path. When the file exists, it decodes and sets the
        // bitmap again; otherwise it reports failure and closes.
        if (imagePath != null) {
            if (new File(imagePath).exists() && preview != null) {
                preview.requestFocus();
                final Bitmap bitmap = BitmapFactory
                        .decodeFile(imagePath);
                preview.setImageBitmap(bitmap);
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        "File not created successfully.Please try to create agian.",
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The icon is recolored just before leaving. CLEAR_TOP with NEW_TASK brings
                // LaunchSettings to the front and clears the activities stacked above it.
                homeButton.getDrawable().setColorFilter(
                        ContextCompat.getColor(ShareActivity.this, R.color.background_color), PorterDuff.Mode.SRC_ATOP);

                finish();
                Intent i = new Intent(ShareActivity.this, LaunchSettings.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clamped to creationCount - 1. Reaching the end disables forward, and the
                // lastPosition check turns a click at the end into no change.
                position++;
                if (position >= creationCount - 1) {
                    position = creationCount - 1;
                    forwardButton.setAlpha(0.5f);
                    forwardButton.setClickable(false);

                }

                // Example: with creationCount 5 and position 3, one click moves to 4. That clamps
                // to 4 and disables forward, and since lastPosition 3 differs from 4, item 4 is
                // loaded and back is re-enabled.
                if (lastPosition != position) {
                    lastPosition = position;
                    backButton.setAlpha(1.0f);
                    backButton.setClickable(true);

                    preview.requestFocus();

                    creation = CreationDisplayActivity.creations
                            .get(position);

                    imagePath = creation.getImagePath();

                    Bitmap bitmap = BitmapFactory
                            .decodeFile(imagePath);

                    preview.setImageBitmap(bitmap);

                }

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                position--;
                // Mirrors forward, clamping at 0. From position 1 a click gives 0: back is
                // disabled, item 0 loads, and forward is re-enabled, since an item now lies ahead.
                if (position <= 0) {
                    position = 0;
                    backButton.setAlpha(0.5f);
                    backButton.setClickable(false);

                }

                if (lastPosition != position) {
                    lastPosition = position;

                    creation = CreationDisplayActivity.creations
                            .get(position);

                    imagePath = creation.getImagePath();
                    Bitmap bitmap = BitmapFactory
                            .decodeFile(imagePath);

                    preview.setImageBitmap(bitmap);
                    forwardButton.setAlpha(1.0f);
                    forwardButton.setClickable(true);

                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only opens the confirmation dialog; the actual deletion runs in btnYes.
                confirmDialog.show();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (saved && wallSaved) {
                    Toast.makeText(getApplicationContext(),
                            "Already Image saved", Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // Copies go to a "My Face In 3D" folder at the external storage root, with wall
                // images in its hidden ".wall" subfolder. mkdirs returns false when a folder
                // already exists, and that result is ignored.
                File directory = new File(Environment
                        .getExternalStorageDirectory().toString()
                        + "/My Face In 3D");
                directory.mkdirs();

                File wallDirectory = new File(directory, ".wall");
                wallDirectory.mkdirs();

                // One number in 0 to 9999 names both copies so they pair up. For example, 42 gives
                // face-42.png and .wall/wall-42.png.
                int randomNumber = new Random().nextInt(10000);

                String fileName = "face-" + randomNumber + ".png";
                File dest = new File(directory, fileName);

                String wallName = "wall-" + randomNumber + ".png";
                File wallDest = new File(wallDirectory, wallName);

                try {
                    File creationFile = new File(imagePath);
                    // saved holds copyFile's result for the face image.
                    saved = FileUtils.copyFile(creationFile, dest);

                    // wallSaved becomes true once the wall copy returns without throwing. A
                    // creation with no wall path leaves it false, so the check below takes the
                    // failure branch and removes the face copy.
                    if (creation.getWallPath() != null) {
                        FileUtils.copyFile(new File(creation.getWallPath()),
                                wallDest);
                        wallSaved = true;
                    }
                    if (saved && wallSaved) {

                        // From here on, sharing and the media scan use the new copy instead of the
                        // original file.
                        imagePath = dest.getAbsolutePath();

                        // Tells the media scanner about the new file so it
                        // will
                        // be immediately available to the user.
                        sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                                .parse("file://" + imagePath)));

                        // save to db.
                        creation.setImagePath(dest.getAbsolutePath());
                        creation.setWallPath(wallDest.getAbsolutePath());

                        // The creation is serialized after both paths are switched, so the stored
                        // record points at the copies.
                        CreationSerializer mSerializer = new CreationSerializer();
                        String mSerializedString = mSerializer
                                .serialize(creation);

                        Toast.makeText(getApplicationContext(),
                                "Image saved successfully", Toast.LENGTH_LONG)
                                .show();

                        // Dimming and disabling the button stops repeat saves of the same image.
                        save.setAlpha(0.5f);
                        save.setClickable(false);

                        AppComponent appComponent = new AppComponent(
                                ShareActivity.this);
                        // The record is keyed by the copy's file name, matching the getName() key
                        // the delete path passes to deleteCreation.
                        appComponent
                                .saveCreation(dest.getName(),
                                        mSerializedString);

                        appComponent.close();

                    } else {
                        // Removes whatever partial copies exist, so a failed save leaves no stray
                        // files.
                        if (dest.exists()) {
                            dest.delete();

                        }
                        if (wallDest.exists()) {
                            wallDest.delete();
                        }
                        Toast.makeText(getApplicationContext(),
                                "Image not saved", Toast.LENGTH_LONG).show();
                    }

                } catch (IOException e1) {
                    // A copy that throws is rolled back and reported like one that fails.
                    e1.printStackTrace();
                    dest.delete();
                    wallDest.delete();
                    Toast.makeText(getApplicationContext(),
                            "Image not saved", Toast.LENGTH_LONG).show();

                }
            }
        });

        // Produces a wall image, stores the creation's settings, then opens the system live
        // wallpaper screen.
        setWall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                File directory = new File(Environment
                        .getExternalStorageDirectory().toString()
                        + "/My Face In 3D");
                directory.mkdirs();

                File fileDirectory = new File(directory, ".wall");
                fileDirectory.mkdirs();

                // A fixed name, so every wallpaper set overwrites the same file.
                File wall = new File(fileDirectory, "wallpaper.png");

                // A creation may have no wall path; it counts as a missing wall file.
                String path = creation.getWallPath();

                File backgroundImageFile = path != null ? new File(path) : null;
                // With an existing wall file, it is copied to wallpaper.png, but the creation
                // keeps its original wall path. Otherwise, if SceneState.wallpaperBitmap is
                // present, that bitmap is written as a PNG at quality 100 and the creation's wall
                // path is pointed at it. With neither, the path stays as it was, possibly null.
                if (backgroundImageFile != null && backgroundImageFile.exists()) {
                    try {
                        FileUtils.copyFile(
                                backgroundImageFile, wall);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (SceneState.wallpaperBitmap != null) {
                        if (wall.exists()) {
                            wall.delete();
                        }
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(wall);
                            SceneState.wallpaperBitmap.compress(Bitmap.CompressFormat.PNG,
                                    100, out);
                            // The stream is closed here on success and again in finally; a second
                            // close of a FileOutputStream has no effect.
                            out.flush();
                            out.close();
                            creation.setWallPath(wall
                                    .getAbsolutePath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                // Stores the creation's part indices, its local and gallery flags, the touch flag
                // and the wall path under fixed key names, so any reader must use the same keys.
                // apply() writes in the background.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("background",
                        creation.getBackground());
                editor.putBoolean("Touch",
                        MainActivity.touchActive);
                editor.putInt("cheek", creation.getCheek());
                editor.putInt("chin", creation.getChin());
                editor.putInt("ear", creation.getEar());
                editor.putInt("eye", creation.getEye());
                editor.putInt("hair", creation.getHair());
                editor.putInt("lips", creation.getLips());
                editor.putInt("nose", creation.getNose());
                editor.putBoolean("local",
                        creation.isLocal());
                editor.putBoolean("gallery",
                        creation.isGallery());
                editor.putString("path",
                        creation.getWallPath());
                editor.apply();

                Intent it = new Intent();

                // From Jelly Bean on, the intent names GLWallpaperService directly, so the system
                // opens its preview. Older versions get the general live wallpaper chooser plus a
                // custom toast from my_toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    it.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    // The ComponentName is built from the service class's package name and
                    // canonical name, which must match its manifest declaration.
                    String pkg = GLWallpaperService.class.getPackage()
                            .getName();
                    String cls = GLWallpaperService.class.getCanonicalName();

                    it.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                            new ComponentName(pkg, cls));

                } else {
                    it.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.my_toast,
                            (ViewGroup) findViewById(R.id.custom_toast_layout));
                    final Toast toast = new Toast(getApplicationContext());
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setView(layout);
                    toast.show();
                }
                startActivityForResult(it, 0);

            }
        });

        final PackageManager mPmManager = getPackageManager();

        // Each matching activity becomes one ItemInfo holding its icon, its label as a String, and
        // the class and package names used later to address it directly.
        for (ResolveInfo temp : queryShareTargets()) {
            ItemInfo info;
            info = new ItemInfo(temp.loadIcon(mPmManager), temp
                    .loadLabel(mPmManager)
                    + "", temp.activityInfo.name,
                    temp.activityInfo.packageName);
            shareTargets.add(info);

        }

        // The adapter is given the same shareTargets list, so a grid position indexes straight
        // into shareTargets in the click handler.
        ShareActivity.ShareAdapter shareAdapter = new ShareActivity.ShareAdapter(this,
                shareTargets, getResources());
        final MyGridView mShareGrid = findViewById(R.id.share_grid);

        if (mShareGrid != null) {
            mShareGrid.setAdapter(shareAdapter);
            mShareGrid.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            // A one-shot listener: it removes itself on the first layout pass,
                            // then moves focus to the preview.
                            mShareGrid.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                            if (preview != null) {
                                preview.requestFocus();
                            }
                        }
                    });

            mShareGrid
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> arg0,
                                                View arg1, int arg2, long arg3) {

                            // Reads imagePath at click time, so the file sent is the one currently
                            // shown, or its saved copy.
                            File file = new File(imagePath);
                            if (file.exists() == false) {
                                Toast.makeText(ShareActivity.this, "File not exists",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    file.setReadable(true);
                                    Uri uri = Uri.fromFile(file);
                                    Intent mIntent = new Intent();
                                    mIntent.setAction(Intent.ACTION_SEND);
                                    mIntent.setType("image/png");

                                    ItemInfo info = shareTargets.get(arg2);
                                    if (info != null) {
                                        mIntent.setComponent(new ComponentName(info
                                                .getPackageName(), info
                                                .getClassName()));
                                    }
                                    mIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                    ShareActivity.this.startActivity(mIntent);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    });

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Queries the activities that can send images and keeps the known sharing apps.
     */
    private List<ResolveInfo> queryShareTargets() {
        List<ResolveInfo> mTargets = new ArrayList<ResolveInfo>();
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.setType("image/*");

        final PackageManager mPm = getPackageManager();
        List<ResolveInfo> infos = mPm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : infos) {
            String name = info.activityInfo.packageName;
            // An exact package-name match against a fixed list. Each resolved activity is visited
            // once, in the order PackageManager returned them, so a package with several send
            // activities adds each of them.
            if (name.equals("com.facebook.katana")
                    || name.equals("com.android.bluetooth")
                    || name.equals("com.google.android.apps.plus")
                    || name.equals("com.android.email")
                    || name.equals("com.google.android.gm")
                    || name.equals("com.whatsapp")
                    || name.equals("com.instagram.android")
                    || name.equals("org.telegram.messenger")
                    || name.equals("jp.naver.line.android")
                    || name.equals("com.facebook.orca")
                    || name.equals("com.google.android.apps.messaging")
                    || name.equals("com.bsb.hike")
                    || name.equals("com.yahoo.mobile.client.android.im")
                    || name.equals("com.tencent.mm")
                    || name.equals("com.facebook.lite")
                    || name.equals("kik.android")
                    || name.equals("com.nimbuzz")
                    || name.equals("com.imo.android.imoimbeta")
                    || name.equals("com.imo.android.imoim")
                    || name.equals("com.bbm")
                    || name.equals("com.google.android.talk")
                    || name.equals("com.groupme.android")
                    || name.equals("com.skype.raider")
                    || name.equals("com.twitter.android")
                    || name.equals("com.sgiggle.production")
                    || name.equals("com.path")
                    || name.equals("com.sec.chaton")
                    || name.equals("com.futurebits.instamessage.free")
                    || name.equals("com.vkontakte.android")
                    || name.equals("com.groupme.android")
                    || name.equals("com.viber.voip")
                    || name.equals("com.lenovo.anyshare.gps")
                    || name.equals("com.kakao.talk")
                    || name.equals("com.facebook.groups")
                    || name.equals("com.snapchat.android")
                    || name.equals("com.tumblr")
                    || name.equals("com.google.android.apps.blogger")
                    || name.equals("com.oovoo")
                    || name.equals("com.nimbuzz")
                    || name.equals("net.lovoo.android")
                    || name.equals("com.jnj.mocospace.android")
                    || name.equals("com.myyearbook.m")) {
                mTargets.add(info);
            }
        }
        return mTargets;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Adapter to list the applications where we can share.
    public class ShareAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<ItemInfo> items;
        Context context;
        Resources resources;

        /**
         * Stores the given list itself, not a copy, so later changes to it appear after
         * notifyDataSetChanged.
         */
        ShareAdapter(Context context, List<ItemInfo> results, Resources res) {
            items = results;
            inflater = LayoutInflater.from(context);
            this.context = context;
            resources = res;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int arg0) {
            return itemAt(arg0);
        }

        /**
         * Every row gets id 0, so callers cannot use ids to tell rows apart.
         */
        public long getItemId(int arg0) {
            return 0;
        }

        public ItemInfo itemAt(int position) {
            return items.get(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;

            // Inflates share_app only when there is no view to recycle, caching the two child
            // lookups in the tag so recycled rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                vi = inflater.inflate(R.layout.share_app, parent, false);
                holder.appName = vi
                        .findViewById(R.id.tv_app_name);
                holder.logo = vi.findViewById(R.id.iv_logo);
                vi.setTag(holder);

            } else
                holder = (ViewHolder) vi.getTag();

            ItemInfo item = items.get(position);

            // Text color and content are set on every bind, because a recycled row still holds the
            // previous item's values.
            holder.appName.setTextColor(Color.BLACK);
            holder.appName.setText(item.getTitle());
            holder.logo.setImageDrawable(item.getIcon());

            return vi;
        }

        /**
         * Cache of a row's child views, stored in the row's tag.
         */
        private class ViewHolder {
            CustomText appName;
            ImageView logo;
        }
    }
}

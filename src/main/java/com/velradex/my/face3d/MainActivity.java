/*
 * Runs the app's single screen: a GLSurfaceView drawing a 3D head through FaceRenderer, with rows
 * of icons for choosing face parts, a panel for choosing a photo source and a tips panel shown on
 * launch. onCreate builds every view, adapter and dialog once, and after that the screen is driven
 * by callbacks. A tap in the top-level parts row reaches onItemSelected, which either opens the
 * photo panel or swaps in one icon row and records it in currentPage; onBackPressed reads
 * currentPage to undo that swap. A gallery or camera photo is sent to Masking_Class together with
 * its EXIF rotation, and only an OK result from that screen unlocks the capture button. Touches
 * update static direction flags and scroll velocities and reset FaceRenderer's swipe counters.
 */
package com.velradex.my.face3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velradex.my.face3d.adapter.FacePartsAdapter;
import com.velradex.my.face3d.adapter.PartIconAdapter;
import com.velradex.my.face3d.avl_loading_dialog.BouncingDotsDrawable;
import com.velradex.my.face3d.crop_mask.Masking_Class;
import com.velradex.my.face3d.permission.PermissionHelper;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity implements GestureDetector.OnGestureListener, SurfaceHolder.Callback, FacePartsAdapter.OnPartSelectedListener {
    GestureDetector gestureDetector;
    public Context context;
    private GLSurfaceView glSurfaceView;
    private final int initialMode = 1;
    private Animation rotateAnimation;
    /**
     * Set only when the masking screen returns RESULT_OK for request 5. Until then the capture
     * button shows a prompt instead of capturing.
     */
    private boolean pictureSelected;

    /**
     * Direction of the last horizontal move. After any ACTION_MOVE, handleTouch leaves exactly one
     * of movingLeft and movingRight true.
     */
    static boolean movingLeft;
    public static boolean isActive;
    /**
     * Each press adds 0.1 to the velocity for the current direction. Nothing in this class lowers
     * either value.
     */
    public static float leftScrollVelocity, rightScrollVelocity;
    /**
     * Set by every touch that reaches onTouchEvent and cleared by onSingleTapUp.
     */
    public static boolean touchActive = false;
    float downX, moveCount;
    /**
     * Set by onSingleTapUp and cleared by any horizontal move in handleTouch.
     */
    public static boolean tapped;

    /**
     * Starts true, so the first press adds to rightScrollVelocity before any move has set a
     * direction.
     */
    static boolean movingRight = true;
    /**
     * Read by onRequestPermissionsResult to resume the action that was waiting for the storage
     * permission prompt.
     */
    private int pendingAction; // 1: image dialog, 2: gallery
    public FaceRenderer renderer;

    /**
     * Built once in onCreate from custom_dailog_image and reused on every capture. onPause
     * dismisses it so it is not left showing.
     */
    public Dialog imageDialog;
    public ImageView rotateImageView;
    private RelativeLayout dialogLayout;
    boolean hasFrontCamera, hasCamera;
    private LinearLayout dialogLinearLayout;
    private RecyclerView facePartsList;
    /**
     * Holds one entry per FacePartType.icons element. An entry's list position, not its tag,
     * decides what onItemSelected opens.
     */
    public ArrayList<FacePart> faceParts;
    /**
     * Loading overlay with bouncing dots. It is made visible in onCreate and passed to
     * FaceRenderer's constructor.
     */
    public RelativeLayout dotSymbolLayout;


    /**
     * Records which overlay is open. onBackPressed uses it to decide what to hide; Homepage means
     * nothing is open.
     */
    private AppState.Page currentPage = AppState.Page.Homepage;
    //Face Parts List Views

    private RecyclerView maleHairView;
    private RecyclerView eyesView;
    private RecyclerView noseView;
    private RecyclerView lipsView;
    private RecyclerView cheeksView;
    private RecyclerView chinView;
    private RecyclerView earsView;


    private RecyclerView backgroundsView;

    /**
     * The hair row holds 20 icons, ten male and ten female, all shown by one adapter tagged
     * MALEHAIR.
     */
    int[] maleIcons = {R.drawable.icon_male_1, R.drawable.icon_male_2, R.drawable.icon_male_3, R.drawable.icon_male_4,
            R.drawable.icon_male_5, R.drawable.icon_male_6, R.drawable.icon_male_7, R.drawable.icon_male_8, R.drawable.icon_male_9,
            R.drawable.icon_male_10,
            R.drawable.icon_female_1, R.drawable.icon_female_3, R.drawable.icon_female_4, R.drawable.icon_female_5,
            R.drawable.icon_female_6, R.drawable.icon_female_7, R.drawable.icon_female_8, R.drawable.icon_female_9,
            R.drawable.icon_female_10, R.drawable.icon_female_11};


    /**
     * The eye, nose, lips, cheeks, chin and ears arrays each hold 7 icons, with a default icon at
     * index 0; the backgrounds array holds 5.
     */
    int[] eyesIcons = {R.drawable.eyes_icons_default, R.drawable.eyes_icon_1,
            R.drawable.eyes_icon_2, R.drawable.eyes_icon_3, R.drawable.eyes_icon_4, R.drawable.eyes_icon_5,
            R.drawable.eyes_icon_6};

    int[] noseIcons = {R.drawable.default_nose_icon, R.drawable.nose_icon_1,
            R.drawable.nose_icon_2, R.drawable.nose_icon_3, R.drawable.nose_icon_4, R.drawable.nose_icon_5,
            R.drawable.nose_icon_6};

    int[] lipsIcons = {R.drawable.lips_icons_default, R.drawable.lips_icon_1, R.drawable.lips_icon_2,
            R.drawable.lips_icon_3, R.drawable.lips_icon_4, R.drawable.lips_icon_5, R.drawable.lips_icon_6};

    int[] backgroundIcons = {R.drawable.bg1_icon, R.drawable.bg2_icon, R.drawable.bg3_icon, R.drawable.bg4_icon, R.drawable.bg5_icon};

    int[] cheeksIcons = {R.drawable.cheeks_icon_default, R.drawable.cheeks_icon_1, R.drawable.cheeks_icon_2, R.drawable.cheeks_icon_3,
            R.drawable.cheeks_icon_4, R.drawable.cheeks_icon_5, R.drawable.cheeks_icon_6};

    int[] chinIcons = {R.drawable.chin_icon_deafult, R.drawable.chin_icon_1, R.drawable.chin_icon_2, R.drawable.chin_icon_3,
            R.drawable.chin_icon_4, R.drawable.chin_icon_5, R.drawable.chin_icon_6};

    int[] earsIcons = {R.drawable.ears_icon_default, R.drawable.ears_icon_1, R.drawable.ears_icon_2, R.drawable.ears_icon_3,
            R.drawable.ears_icon_4, R.drawable.ears_icon_5, R.drawable.ears_icon_6};


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainlayout);

        // The loading overlay is shown before the renderer is created, and the dots animation
        // starts right away.
        dotSymbolLayout = findViewById(R.id.dotsysmbol);
        dotSymbolLayout.setVisibility(View.VISIBLE);
        BouncingDotsDrawable loadingDots = new BouncingDotsDrawable();
        loadingDots.setFirstColor(Color.RED);
        loadingDots.setSecondColor(Color.YELLOW);
        loadingDots.setThirdColor(Color.GREEN);
        ((ImageView) findViewById(R.id.loading_dots)).setImageDrawable(loadingDots);
        loadingDots.start();

        context = this;
        // The default head bitmap is put into the static SceneState field before the renderer is
        // created.
        SceneState.wallpaperBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_men_head);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        glSurfaceView = findViewById(R.id.surface_view);
        renderer = new FaceRenderer(MainActivity.this, dotSymbolLayout);
        // setRenderMode may only be called after setRenderer has started the GL thread, so these
        // two calls must stay in this order. Continuous mode redraws every frame without needing
        // requestRender.
        glSurfaceView.setRenderer(renderer);
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        gestureDetector = new GestureDetector(this);
        SurfaceHolder holder = glSurfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        PackageManager pm = getPackageManager();
        // Camera features are checked once here. If neither is present, the camera button does
        // nothing.
        hasFrontCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        dialogLayout = findViewById(R.id.dailog);
        imageDialog = new Dialog(MainActivity.this);
        imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_dailog_image, null);
        imageDialog.setContentView(view);

        // The window's attributes are changed in place, so the dialog fills the width, wraps its
        // height and shows a transparent background around the custom layout.
        if (imageDialog.getWindow() != null) {
            imageDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            imageDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            imageDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            imageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        imageDialog.setCancelable(true);
        // Back dismisses the dialog, but a touch outside it does not.
        imageDialog.setCanceledOnTouchOutside(false);
        rotateImageView = imageDialog.findViewById(R.id.rotateimage_photo);
        rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
        // The "dialog" preference defaults to true, so the tips panel shows until the user ticks
        // the check box. Otherwise the LaunchSettings popup is shown, if it exists and is ready,
        // either on a first launch when showOnRepeat is false, or on any launch after the first
        // when it is true. For example, showOnRepeat true with launchCount 3 shows it, and
        // launchCount 0 does not.
        if (sharedPref.getBoolean("dialog", true))
            dialogLayout.setVisibility(View.VISIBLE);
        else {
            if (((LaunchSettings.showOnRepeat == false && LaunchSettings.launchCount == 0) || (LaunchSettings.showOnRepeat == true && LaunchSettings.launchCount > 0)) && LaunchSettings.popup != null) {
                if (LaunchSettings.popup.isReady()) {
                    LaunchSettings.popup.show();
                }
            }
        }
        final CheckBox checkBox = findViewById(R.id.check);

        checkBox.setButtonDrawable(R.mipmap.c1);
        // Ticking the box stores false ("don't show again") and switches to the c2 icon. Unticking
        // stores true and restores c1. apply() writes in the background, so the change is not on
        // disk until later.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor edit = sharedPref.edit();
                    edit.putBoolean("dialog", false);
                    edit.apply();
                    checkBox.setButtonDrawable(R.mipmap.c2);
                } else {
                    SharedPreferences.Editor edit = sharedPref.edit();
                    edit.putBoolean("dialog", true);
                    edit.apply();
                    checkBox.setButtonDrawable(R.mipmap.c1);
                }
            }
        });
        Button ok = findViewById(R.id.ok_close);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // INVISIBLE hides the tips panel but keeps its space in the layout.
                dialogLayout.setVisibility(View.INVISIBLE);
            }
        });


        ImageButton capture_save = findViewById(R.id.capture_save);
        facePartsList = findViewById(R.id.face_parts_main_lay);

        capture_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Capturing needs a picture accepted by the masking screen first. Otherwise the
                // user only gets an OK alert.
                if (!pictureSelected) {
                    try {
                        final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).setMessage("Please Select Your Picture").create();
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {
                    // Set before the permission check, because the callback may come later through
                    // onRequestPermissionsResult instead of execute.
                    pendingAction = 1;
                    PermissionHelper.checkStoragePermission(MainActivity.this, new PermissionHelper.PermissionAction() {
                        @Override
                        public void execute() {
                            showImageDialog();
                        }
                    });

                }

            }
        });


        faceParts = new ArrayList<>();
        // One entry per FacePartType.icons item. Each is tagged NOSETYPE, and the position alone
        // decides what onItemSelected opens.
        for (int i = 0; i < FacePartType.icons.length; i++) {
            faceParts.add(new FacePart(FacePartType.icons[i], FacePartType.OptionType.NOSETYPE));
        }
        // The activity is passed as the adapter's OnPartSelectedListener, so taps in this row
        // arrive in onItemSelected.
        FacePartsAdapter facePartsAdapter = new FacePartsAdapter(faceParts, this);
        LinearLayoutManager partsLayoutManager = new LinearLayoutManager(this);
        partsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        facePartsList.setLayoutManager(partsLayoutManager);
        facePartsList.setAdapter(facePartsAdapter);


        /**
         * CALCULATING SCREEN SIZE
         *
         */

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // The division is done on ints before the value becomes a float. For example, 1080 px wide
        // gives 360, and 1920 px high gives 960. The height is only printed.
        float mLayoutWidth = screenWidth / 3;
        float mLayoutHeight = screenHeight / 2;
        System.out.println("mLayoutWidth11111 22222  " + mLayoutWidth + " " + mLayoutHeight);
        // Width and height are both mLayoutWidth, so each photo-source button is a square one
        // third of the screen wide, 360×360 on a 1080 px screen.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) mLayoutWidth, (int) mLayoutWidth);

        // dialog linear layout
        dialogLinearLayout = findViewById(R.id.dialog_linear);
        Button gallery = findViewById(R.id.gallery);
        Button camera = findViewById(R.id.camera);

        // One LayoutParams object is shared by both buttons, so a change to it affects both.
        gallery.setLayoutParams(params);
        camera.setLayoutParams(params);

        gallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Request code 1 is handled in onActivityResult case 1, which looks up the file
                // path of the picked image.
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");
                startActivityForResult(i, 1);

            }
        });
        camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the device has no camera feature the tap is ignored, and no intent is sent.
                if (hasFrontCamera || hasCamera) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        // The capture is written to temp.jpg in this folder on external storage.
                        // onActivityResult case 2 rebuilds the same path, so the two strings must
                        // stay identical. If building the file fails, the intent is still started
                        // without EXTRA_OUTPUT.
                        final File sdCard = new File(Environment.getExternalStorageDirectory().toString() + "/" + "My Face In 3D" + "/");
                        sdCard.mkdirs();
                        File file = new File(sdCard, "temp.jpg");
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    startActivityForResult(intent, 2);
                }

            }
        });

        /**
         * Male hair view initialization
         *
         */
        maleHairView = findViewById(R.id.male_hair_lay_view);
        // Each part row has the same setup: a horizontal LinearLayoutManager and a PartIconAdapter
        // given the context, an icon array and an OptionType tag. onItemSelected makes a row
        // visible and onBackPressed hides it again.
        LinearLayoutManager maleHairLayoutManager = new LinearLayoutManager(this);
        maleHairLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        maleHairView.setLayoutManager(maleHairLayoutManager);
        PartIconAdapter maleHairAdapter = new PartIconAdapter(context, maleIcons, FacePartType.OptionType.MALEHAIR);
        maleHairView.setAdapter(maleHairAdapter);

        /**
         * EYES initialization
         */
        eyesView = findViewById(R.id.eyes_lay);
        LinearLayoutManager eyesLayoutManager = new LinearLayoutManager(this);
        eyesLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        eyesView.setLayoutManager(eyesLayoutManager);
        PartIconAdapter eyesAdapter = new PartIconAdapter(context, eyesIcons, FacePartType.OptionType.EYESTYPE);
        eyesView.setAdapter(eyesAdapter);
        /**
         * GALLERY ICONS
         */
        RecyclerView galleryList = findViewById(R.id.gallery_lay);
        LinearLayoutManager galleryLayoutManager = new LinearLayoutManager(MainActivity.this);
        galleryLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        galleryList.setLayoutManager(galleryLayoutManager);
        PartIconAdapter galleryAdapter = new PartIconAdapter(context, eyesIcons, FacePartType.OptionType.GELLARY);
        galleryList.setAdapter(galleryAdapter);
        /**
         * NOSE initialization
         */
        noseView = findViewById(R.id.nose_lay);
        LinearLayoutManager noseLayoutManager = new LinearLayoutManager(this);
        noseLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        noseView.setLayoutManager(noseLayoutManager);
        PartIconAdapter noseAdapter = new PartIconAdapter(context, noseIcons, FacePartType.OptionType.NOSETYPE);
        noseView.setAdapter(noseAdapter);
        /**
         * LIPS initialization
         */
        lipsView = findViewById(R.id.lips_lay);
        LinearLayoutManager lipsLayoutManager = new LinearLayoutManager(this);
        lipsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        lipsView.setLayoutManager(lipsLayoutManager);
        PartIconAdapter lipsAdapter = new PartIconAdapter(context, lipsIcons, FacePartType.OptionType.LIPES);
        lipsView.setAdapter(lipsAdapter);
        /**
         * CHEEKS initialization
         */
        cheeksView = findViewById(R.id.cheeks_lay_view);
        LinearLayoutManager cheeksLayoutManager = new LinearLayoutManager(this);
        cheeksLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        cheeksView.setLayoutManager(cheeksLayoutManager);
        PartIconAdapter cheeksAdapter = new PartIconAdapter(context, cheeksIcons, FacePartType.OptionType.CHEEKS);
        cheeksView.setAdapter(cheeksAdapter);
        /**
         * CHIN initialization
         */
        chinView = findViewById(R.id.chin_lay_view);
        LinearLayoutManager chinLayoutManager = new LinearLayoutManager(this);
        chinLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        chinView.setLayoutManager(chinLayoutManager);
        PartIconAdapter chinAdapter = new PartIconAdapter(context, chinIcons, FacePartType.OptionType.CHIN);
        chinView.setAdapter(chinAdapter);
        /**
         * EARS initialization
         */
        earsView = findViewById(R.id.ears_lay);
        LinearLayoutManager earsLayoutManager = new LinearLayoutManager(this);
        earsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        earsView.setLayoutManager(earsLayoutManager);
        PartIconAdapter earsAdapter = new PartIconAdapter(context, earsIcons, FacePartType.OptionType.EARSTYPE);
        earsView.setAdapter(earsAdapter);
        //BACKGROUND RECYCLER VIEW CODE


        backgroundsView = findViewById(R.id.backgrounds_main);
        LinearLayoutManager backgroundsLayoutManager = new LinearLayoutManager(this);
        backgroundsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        backgroundsView.setLayoutManager(backgroundsLayoutManager);
        // The backgrounds row uses the BGS tag and is opened by position 8 in onItemSelected.
        PartIconAdapter backgroundsAdapter = new PartIconAdapter(context, backgroundIcons, FacePartType.OptionType.BGS);
        backgroundsView.setAdapter(backgroundsAdapter);


    }


    /**
     * Asks the renderer to capture its next frame and shows the dialog with its spinning image. The work is
     * posted back to the UI thread because dialogs and animations must be touched there.
     */
    private void showImageDialog() {
        // The flag is set before the dialog appears, so it is already true when the spinner
        // starts.
        SceneState.captureRequested = true;
        // The new thread only posts back to the UI thread. The dialog therefore shows after the
        // current click or permission callback has returned.
        Thread thread = new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            rotateImageView.startAnimation(rotateAnimation);
                            imageDialog.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        };
        thread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Records the x position of each press, and on every move compares the current x with it to
     * set the direction flags. The return value is ignored by onTouchEvent.
     */
    private boolean handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                moveCount = 0;
                break;
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                // Each press adds 0.1 to the velocity for the direction already set and resets
                // FaceRenderer's matching swipe counter. For example, three presses while moving
                // right raise rightScrollVelocity by about 0.3.
                if (movingRight) {
                    rightScrollVelocity += .1f;
                    FaceRenderer.rightSwipeCount = 0;
                }
                if (movingLeft) {
                    leftScrollVelocity += .1f;
                    FaceRenderer.leftSwipeCount = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:

                moveCount++;
                float currentX = event.getX();
                // A move at exactly downX counts as rightward because >= is tested first. For
                // example, pressing at x=200 and moving to x=150 sets movingLeft, clears
                // movingRight and tapped.
                if (currentX >= downX) {
                    moveCount = 0;
                    tapped = movingLeft = false;
                    movingRight = true;
                } else if (currentX <= downX) {
                    moveCount = 0;
                    tapped = movingRight = false;
                    movingLeft = true;
                } else if (moveCount >= 1.01f) {
                    moveCount = 0;

                }
                moveCount = 0;
                break;
            default:
                break;
        }
        return false;
    }


    @Override
    public void surfaceCreated(SurfaceHolder arg0) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {

    }


    /**
     * Only touches not consumed by child views reach here. Returning true keeps the MOVE and UP
     * events of the same gesture coming to this method.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        touchActive = true;
        handleTouch(e);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }


    @Override
    protected void onPause() {
        // The dialog is dismissed before the activity pauses. The GL view must also be paused so
        // its render thread stops while the activity is in the background.
        if (imageDialog != null && imageDialog.isShowing()) {
            imageDialog.dismiss();
        }
        super.onPause();
        isActive = false;
        if (glSurfaceView != null) {
            glSurfaceView.onPause();
        }

    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A single tap marks the touch as ended and sets tapped, which the next horizontal move
        // clears.
        tapped = true;
        touchActive = false;
        return false;
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On grant, pendingAction picks the action that was waiting for the permission: 1 shows
        // the capture dialog and 2 opens the photo panel. On decline, nothing happens and the
        // pending action is dropped.
        PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults, new PermissionHelper.PermissionListener() {
            @Override
            public void onGranted() {
                if (pendingAction == 1) {
                    showImageDialog();
                } else if (pendingAction == 2) {
                    showGallery();
                }
            }

            @Override
            public void onDeclined() {
            }
        });
    }

    /**
     * Shows the panel with the gallery and camera buttons. Setting gellarypage lets back hide the
     * panel again.
     */
    private void showGallery() {
        dialogLinearLayout.setVisibility(View.VISIBLE);
        currentPage = AppState.Page.gellarypage;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause: resuming the GL view restarts its render thread.
        if (glSurfaceView != null) {
            glSurfaceView.onResume();
        }
    }

    @Override
    public void onBackPressed() {

        // Each open page hides its icon row, shows the top-level parts row and returns to
        // Homepage. For example, back on NosePage hides noseView and stays in the activity, and a
        // second back then leaves.
        if (currentPage == AppState.Page.Bgspage) {
            if (backgroundsView.getVisibility() == View.VISIBLE) {
                backgroundsView.setVisibility(View.INVISIBLE);
                facePartsList.setVisibility(View.VISIBLE);
            }
            currentPage = AppState.Page.Homepage;
            return;
        }
        // Closing the photo panel also makes the parts row and the GL view visible again if either
        // was INVISIBLE.
        if (currentPage == AppState.Page.gellarypage) {
            dialogLinearLayout.setVisibility(View.INVISIBLE);
            if (facePartsList.getVisibility() == View.INVISIBLE) {
                facePartsList.setVisibility(View.VISIBLE);
            }
            if (glSurfaceView.getVisibility() == View.INVISIBLE) {
                glSurfaceView.setVisibility(View.VISIBLE);
            }
            currentPage = AppState.Page.Homepage;
            return;
        }
        if (currentPage == AppState.Page.NosePage) {
            if (noseView.getVisibility() == View.VISIBLE) {
                noseView.setVisibility(View.INVISIBLE);
                facePartsList.setVisibility(View.VISIBLE);
            }
            currentPage = AppState.Page.Homepage;
            return;
        }
        if (currentPage == AppState.Page.EyePage) {
            if (eyesView.getVisibility() == View.VISIBLE) {
                eyesView.setVisibility(View.INVISIBLE);
                facePartsList.setVisibility(View.VISIBLE);
            }
            currentPage = AppState.Page.Homepage;
            return;
        }
        if (currentPage == AppState.Page.MaleHair) {
            if (maleHairView.getVisibility() == View.VISIBLE) {
                maleHairView.setVisibility(View.INVISIBLE);
                facePartsList.setVisibility(View.VISIBLE);
            }
            currentPage = AppState.Page.Homepage;
            return;
        }

        if (currentPage == AppState.Page.Lipspage) {
            if (lipsView.getVisibility() == View.VISIBLE) {
                lipsView.setVisibility(View.INVISIBLE);
                facePartsList.setVisibility(View.VISIBLE);
            }
            currentPage = AppState.Page.Homepage;
            return;
        }
        if (currentPage == AppState.Page.EarsPage) {
            if (earsView.getVisibility() == View.VISIBLE) {
                earsView.setVisibility(View.INVISIBLE);
                facePartsList.setVisibility(View.VISIBLE);
            }
            currentPage = AppState.Page.Homepage;
            return;
        }
        if (currentPage == AppState.Page.Cheekpage) {
            if (cheeksView.getVisibility() == View.VISIBLE) {
                cheeksView.setVisibility(View.INVISIBLE);
                facePartsList.setVisibility(View.VISIBLE);
            }
            currentPage = AppState.Page.Homepage;
            return;
        }
        if (currentPage == AppState.Page.Chinpage) {
            if (chinView.getVisibility() == View.VISIBLE) {
                chinView.setVisibility(View.INVISIBLE);
                facePartsList.setVisibility(View.VISIBLE);
            }
            currentPage = AppState.Page.Homepage;
            return;
        }

        if (currentPage == AppState.Page.Homepage) {
            // Only Homepage reaches the default back action, which finishes the activity. The
            // visibility resets below it run afterwards on this instance.
            super.onBackPressed();
            if (facePartsList.getVisibility() == View.INVISIBLE) {
                facePartsList.setVisibility(View.VISIBLE);
            }
            if (glSurfaceView.getVisibility() == View.INVISIBLE) {
                glSurfaceView.setVisibility(View.VISIBLE);
            }
            return;
        }


    }


    /**
     * Turns the EXIF orientation tag of the file at imagePath into degrees clockwise: ROTATE_90
     * gives 90, ROTATE_180 gives 180 and ROTATE_270 gives 270. Any other value, a missing tag, or
     * a failure to read the file gives 0. The uri is used only for notifyChange; the EXIF data
     * comes from the path.
     */
    public int getImageRotation(Context context, Uri data, String imagePath) {
        try {
            context.getContentResolver().notifyChange(data, null);
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotationInDegrees = 0;
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationInDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationInDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationInDegrees = 270;
                    break;
            }
            return rotationInDegrees;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the photo panel stays as it was. Every OK
        // result hides it.
        if (resultCode == Activity.RESULT_OK) {
            dialogLinearLayout.setVisibility(View.INVISIBLE);
            switch (requestCode) {
                case 1:
                    facePartsList.setVisibility(View.VISIBLE);
                    currentPage = AppState.Page.gellarypage;
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        // Resolves a file path through the DATA column. If the query returns null,
                        // no row or no such column, the crop step is skipped without notice.
                        Cursor cursor = getContentResolver().query(selectedImage,
                                filePathColumn, null, null, null);
                        if (cursor != null) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String picturePath = cursor.moveToFirst() && columnIndex >= 0
                                    ? cursor.getString(columnIndex) : null;
                            cursor.close();
                            if (picturePath == null) {
                                break;
                            }
                            int angle = getImageRotation(MainActivity.this, selectedImage, picturePath);
                            Intent intent = new Intent(getApplicationContext(), Masking_Class.class);
                            // The gallery path goes under "path" with isfrom 1, while the camera
                            // path below goes under "imagePath" with isfrom 2. Either one also
                            // sends its rotation under "angle".
                            intent.putExtra("isfrom", 1);
                            intent.putExtra("path", picturePath);
                            intent.putExtra("angle", angle);
                            // An OK result for request 5 comes back to case 5 below and sets
                            // pictureSelected.
                            startActivityForResult(intent, 5);
                        }
                    }
                    break;
                case 2:
                    facePartsList.setVisibility(View.VISIBLE);

                    currentPage = AppState.Page.gellarypage;
                    File f = new File(Environment.getExternalStorageDirectory().toString() + "/" + "My Face In 3D" + "/temp.jpg");
                    // If the camera app did not write temp.jpg, nothing further happens for this
                    // result.
                    if (f.exists()) {
                        int angle = getImageRotation(MainActivity.this, Uri.fromFile(f), f.getAbsolutePath());
                        Intent intent = new Intent(getApplicationContext(), Masking_Class.class);
                        intent.putExtra("isfrom", 2);
                        intent.putExtra("imagePath", f.getAbsolutePath());
                        intent.putExtra("angle", angle);
                        startActivityForResult(intent, 5);
                    }
                    break;

                case 5:
                    // Only an OK result from the masking screen reaches here, which unlocks the
                    // capture button.
                    pictureSelected = true;
                    break;
                case 40:
                    // Returns to the gallery page and makes sure the parts row is visible again.
                    currentPage = AppState.Page.gellarypage;
                    if (facePartsList.getVisibility() == View.INVISIBLE) {
                        facePartsList.setVisibility(View.VISIBLE);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onItemSelected(int position) {
        // Position 0 opens the photo panel, behind the storage permission check. Positions 1 to 8
        // hide the parts row, show one icon row and set the page that back will close. Any other
        // position falls back to the nose row. For example, position 3 shows the hair row with
        // MaleHair as the page.
        if (position == 0) {
            // Set before the check so that, if the permission prompt appears,
            // onRequestPermissionsResult still opens the photo panel.
            pendingAction = 2;
            PermissionHelper.checkStoragePermission(MainActivity.this, new PermissionHelper.PermissionAction() {
                @Override
                public void execute() {
                    showGallery();
                }
            });
        } else {
            if (facePartsList.getVisibility() == View.VISIBLE) {
                facePartsList.setVisibility(View.INVISIBLE);
            }
            switch (position) {
                case 1:
                    currentPage = AppState.Page.NosePage;
                    noseView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    currentPage = AppState.Page.EyePage;
                    eyesView.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    currentPage = AppState.Page.MaleHair;
                    maleHairView.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    currentPage = AppState.Page.Lipspage;
                    lipsView.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    currentPage = AppState.Page.Cheekpage;
                    cheeksView.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    currentPage = AppState.Page.Chinpage;
                    chinView.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    currentPage = AppState.Page.EarsPage;
                    earsView.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    currentPage = AppState.Page.Bgspage;
                    backgroundsView.setVisibility(View.VISIBLE);
                    break;
                default:
                    currentPage = AppState.Page.NosePage;
                    noseView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}

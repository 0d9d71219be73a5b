/*
 * Live-wallpaper renderer that draws the same background and face meshes as the interactive view,
 * but takes its part indices from SharedPreferences. onPreferenceChanged, called with each changed
 * key, updates those indices and sets volatile per-part flags. On the GL thread, onDrawFrame
 * clears each set flag and reloads that part, but only while the engine isn't a preview. onTouch
 * turns drags into direction flags, which updateScroll converts into a decaying rotation speed.
 * setEngine must be called before the first frame or preference change, because both call
 * engine.isPreview().
 */
package com.velradex.my.face3d;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.MotionEvent;

import com.velradex.my.face3d.mesh.BackgroundModel;
import com.velradex.my.face3d.mesh.CheekModel;
import com.velradex.my.face3d.mesh.ChinMesh;
import com.velradex.my.face3d.mesh.EarMesh;
import com.velradex.my.face3d.mesh.EyeModel;
import com.velradex.my.face3d.mesh.ForeheadMesh;
import com.velradex.my.face3d.mesh.HairMesh;
import com.velradex.my.face3d.mesh.HeadModel;
import com.velradex.my.face3d.mesh.LipsMesh;
import com.velradex.my.face3d.mesh.NoseMesh;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class WallpaperRenderer implements GLSurfaceView.Renderer {
    public GL10 glContext;
    public Context context;
    /**
     * Read from the "Touch" preference; when false, drags are ignored and the face keeps turning
     * by the last scrollSpeed.
     */
    boolean touchEnabled;
    private final BackgroundModel backgroundModel;
    private final CheekModel cheekModel;
    private final ChinMesh chinModel;
    private final EarMesh earModel;
    private final ForeheadMesh foreheadModel;
    private final LipsMesh lipsModel;
    private final EyeModel eyeModel;
    private final HairMesh hairModel;
    private float rotationAngle = 0.02f;
    private float spinAngle = 0.03f;
    private float swaySpeed = 0.1f;
    /**
     * Extra speed built up for each direction; updateScroll adds 1 to form the scroll speed, and
     * onTouch adds 0.1 on each touch-down.
     */
    private float leftScrollVelocity;
    private float rightScrollVelocity;
    private float touchDownX;
    private int leftSwipeCount;
    private int rightSwipeCount;
    private float scrollSpeed;
    private boolean scrollLeftActive;
    private boolean reverseScroll;
    private int touchMoveCount;
    /**
     * Starts true, so with touch enabled the face begins scrolling right at speed 1 from the first
     * frame.
     */
    private boolean scrollRightActive = true;
    private int chinIndex;
    private int earIndex;
    private int eyeIndex;
    private int hairIndex;
    private int cheekIndex;
    private int lipsIndex;
    private int noseIndex;
    private int backgroundIndex;
    private HeadModel headModel;
    private NoseMesh noseModel;
    private GLWallpaperService.WallpaperEngine engine;
    /**
     * Volatile because onPreferenceChanged sets these flags while onDrawFrame reads and clears
     * them on the GL thread.
     */
    private volatile boolean cheekChanged = false;
    private volatile boolean chinChanged = false;
    private volatile boolean earChanged = false;
    private volatile boolean eyeChanged = false;
    private volatile boolean foreheadChanged = false;
    private volatile boolean hairChanged = false;
    private volatile boolean lipsChanged = false;
    private volatile boolean noseChanged = false;
    private volatile boolean backgroundChanged = false;
    /**
     * Set from the "gallery" preference by loadFacePicture; onDrawFrame treats it as a one-time
     * request to upload the part buffers again.
     */
    private volatile boolean galleryEnabled = false;

    /**
     * All indices and the touch setting are read first, so every mesh below is built with the
     * saved choices.
     */
    WallpaperRenderer(Context cxt, SharedPreferences prefs) {
        context = cxt;
        cheekIndex = prefs.getInt("cheek", 0);
        chinIndex = prefs.getInt("chin", 0);
        earIndex = prefs.getInt("ear", 0);
        eyeIndex = prefs.getInt("eye", 0);
        hairIndex = prefs.getInt("hair", 0);
        lipsIndex = prefs.getInt("lips", 0);
        noseIndex = prefs.getInt("nose", 0);
        backgroundIndex = prefs.getInt("background", 0);
        touchEnabled = prefs.getBoolean("Touch", true);
        // In a fresh process nothing has set the face picture yet.
        loadFacePicture(prefs);
        // Setup 3D models.
        backgroundModel = new BackgroundModel(cxt);
        headModel = new HeadModel(cxt);
        hairModel = new HairMesh(cxt, hairIndex);
        cheekModel = new CheekModel(cxt, cheekIndex);
        chinModel = new ChinMesh(cxt, chinIndex);
        earModel = new EarMesh(cxt, earIndex);
        foreheadModel = new ForeheadMesh(cxt);
        lipsModel = new LipsMesh(cxt, lipsIndex);
        noseModel = new NoseMesh(cxt, noseIndex);
        eyeModel = new EyeModel(cxt, eyeIndex);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Same buffer upload and GL state as the interactive renderer; all of it is redone
        // whenever the surface gets a new context.
        headModel.uploadBuffers(gl);
        backgroundModel.loadBuffers(gl, backgroundIndex);
        cheekModel.loadBuffers(gl);
        chinModel.uploadBuffers(gl);
        earModel.uploadBuffers(gl);
        foreheadModel.uploadBuffers(gl);
        lipsModel.uploadBuffers(gl);
        noseModel.uploadBuffers(gl);
        eyeModel.uploadBuffers(gl);
        hairModel.uploadBuffers(gl);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // Black background.
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearColor(0, 0, 0, 0.5f);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_ALPHA_TEST);
        gl.glAlphaFunc(GL10.GL_GREATER, 0.009f);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        glContext = gl;
        if (gl != null) {
            // In preview no flags get set, because onPreferenceChanged returns early there.
            if (!engine.isPreview()) {
                // When the gallery setting is on, the part buffers are uploaded again once. Each flag
                // is cleared before its work, so a change made meanwhile is applied on the next
                // frame.
                if (galleryEnabled) {
                    galleryEnabled = false;
                    cheekModel.loadBuffers(gl);
                    chinModel.uploadBuffers(gl);
                    earModel.uploadBuffers(gl);
                    eyeModel.uploadBuffers(gl);
                    foreheadModel.uploadBuffers(gl);
                    lipsModel.uploadBuffers(gl);
                    noseModel.uploadBuffers(gl);
                }
                if (backgroundChanged) {
                    backgroundChanged = false;
                    backgroundModel.setBackground(backgroundIndex);
                }
                if (cheekChanged) {
                    cheekChanged = false;
                    // Each reload takes gl because buffers can only be created on this thread
                    // while the context is current.
                    cheekModel.reloadModel(cheekIndex, gl);
                }
                if (chinChanged) {
                    chinChanged = false;
                    chinModel.loadModel(chinIndex, gl);
                }
                if (earChanged) {
                    earChanged = false;
                    earModel.loadModel(earIndex, gl);
                }
                if (eyeChanged) {
                    eyeChanged = false;
                    eyeModel.loadAndUpload(eyeIndex, gl);
                }
                if (foreheadChanged) {
                    foreheadChanged = false;
                    foreheadModel.loadModel(gl);
                }
                if (lipsChanged) {
                    lipsChanged = false;
                    lipsModel.loadLips(lipsIndex, gl);
                }
                if (hairChanged) {
                    hairChanged = false;
                    hairModel.loadStyle(hairIndex, gl);
                }
                if (noseChanged) {
                    noseChanged = false;
                    noseModel.loadStyle(noseIndex, gl);
                }
            }
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            gl.glLoadIdentity();
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glPushMatrix();
            gl.glTranslatef(0, -4.5f, -16);
            gl.glScalef(0.7f, 0.7f, 0.7f);
            gl.glRotatef(this.spinAngle, 0, 1, 0);
            backgroundModel.draw();
            gl.glPopMatrix();
            spinAngle += 0.02f;
            if (spinAngle > 360.0f) {
                spinAngle -= 360.0f;
            }
            // Next, the face.
            // Transformations.
            gl.glPushMatrix();
            // The face is drawn at z -13, in front of the background at z -16.
            gl.glTranslatef(0, -3.6f, -13f);
            gl.glScalef(0.7f, 0.7f, 0.7f);
            gl.glRotatef(this.rotationAngle, 0, 1, 0);
            headModel.draw(gl);
            earModel.draw(gl);
            foreheadModel.draw(gl);
            noseModel.draw(gl);
            eyeModel.draw(gl);
            hairModel.draw(gl);
            cheekModel.draw(gl);
            chinModel.draw(gl);
            lipsModel.draw(gl);
            gl.glPopMatrix();
            // Update rotation;
            rotationAngle += swaySpeed;
            if (rotationAngle > 20.0f || rotationAngle < -20.0f) {
                swaySpeed *= -1.0f;
            }
            // When touch is off, scrollSpeed stays fixed and keeps turning the face; changing the
            // "Touch" preference zeroes it.
            if (touchEnabled) {
                updateScroll();
            } else {
                rotationAngle += scrollSpeed;
            }
        }
    }

    /**
     * Example with no touches yet: scrollRightActive starts true, so each frame sets the speed to
     * 1 + 0 = 1 and counts up. On the tenth frame the speed decays to 1 - 1/300, about 0.9967, and
     * is added to the angle. rightScrollVelocity takes that value, and the flag is cleared so
     * later frames keep decaying the same speed instead of rebuilding it. The left branch mirrors
     * this with negative speeds.
     */
    private void updateScroll() {

        if (scrollRightActive) {
            scrollSpeed = 1 + rightScrollVelocity;
            if (scrollSpeed >= 9) {
                scrollSpeed = 9;
            }
            rightSwipeCount++;
        }
        if (scrollLeftActive) {
            scrollSpeed = -(1 + leftScrollVelocity);
            if (scrollSpeed <= -9) {
                scrollSpeed = -9;
            }
            leftSwipeCount++;
        }

        if (leftSwipeCount >= 10) {
            // Once the speed has decayed to -0.1 or above, the count resets and the speed is set
            // to -0.2; with scrollLeftActive cleared, this method stops turning the face until a
            // new leftward move.
            if (scrollSpeed >= -0.1) {
                leftSwipeCount = 0;
                scrollSpeed = -0.2f;
            } else {
                if (reverseScroll) {
                    scrollSpeed = 0.2f;
                } else {
                    // Decay: -3 becomes -2.99.
                    scrollSpeed += -(scrollSpeed / 300);
                }
                rotationAngle += scrollSpeed;
                // At the -20 limit the scroll stops and the idle sway restarts at +0.1.
                if (rotationAngle < -20) {
                    scrollSpeed = 0;
                    rotationAngle = -20;
                    swaySpeed = 0.1f;
                }
                // Stored positive, because the next left scroll builds the speed as -(1 + this
                // value).
                leftScrollVelocity = -scrollSpeed;
                scrollLeftActive = false;
            }
        }

        if (rightSwipeCount >= 10) {
            if (scrollSpeed <= 0.1) {
                rightSwipeCount = 0;
                scrollSpeed = .2f;
            } else {
                if (reverseScroll) {
                    scrollSpeed = 0.2f;
                } else {
                    scrollSpeed -= scrollSpeed / 300;
                }

                rotationAngle += scrollSpeed;
                if (rotationAngle > 20) {
                    rotationAngle = 20;
                    scrollSpeed = 0;
                    swaySpeed = 0.1f;
                }
                rightScrollVelocity = scrollSpeed;
                // Clearing the flag keeps the next frame from rebuilding the speed, so the decay
                // continues; a new rightward move sets it again.
                scrollRightActive = false;
            }
        }

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Setup our view port.
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Projection: 45 degree vertical field of view, width/height aspect, near plane 0.8 and
        // far plane 100.
        GLU.gluPerspective(gl, 45.0f, (float) width / height, 0.8f,
                100.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    /**
     * Must run before the first frame or preference event, since both dereference engine.
     */
    void setEngine(GLWallpaperService.WallpaperEngine e) {
        engine = e;
    }

    void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Preview instances ignore preference changes entirely.
        if (engine.isPreview()) {
            return;
        }
        // Cases fall through, so a changed key also re-reads every key listed after it.
        switch (key) {
            // Because every part case falls through into "Touch", changing any part also zeroes
            // the scroll speed and re-reads the touch setting before the face picture is reloaded.
            case "background":
                int newBackgroundIndex = sharedPreferences.getInt("background", 0);
                if (backgroundIndex != newBackgroundIndex) {
                    backgroundIndex = newBackgroundIndex;
                    backgroundChanged = true;
                }
            case "cheek":
                int newCheekIndex = sharedPreferences.getInt("cheek", 0);
                if (cheekIndex != newCheekIndex) {
                    cheekIndex = newCheekIndex;
                    cheekChanged = true;
                }
            case "chin":
                int newChinIndex = sharedPreferences.getInt("chin", 0);
                if (chinIndex != newChinIndex) {
                    chinIndex = newChinIndex;
                    chinChanged = true;
                }
            case "ear":
                int newEarIndex = sharedPreferences.getInt("ear", 0);
                if (earIndex != newEarIndex) {
                    earIndex = newEarIndex;
                    earChanged = true;
                }
            case "eye":
                int newEyeIndex = sharedPreferences.getInt("eye", 0);
                if (eyeIndex != newEyeIndex) {
                    eyeIndex = newEyeIndex;
                    eyeChanged = true;
                }
            case "lips":
                int newLipsIndex = sharedPreferences.getInt("lips", 0);
                if (lipsIndex != newLipsIndex) {
                    lipsIndex = newLipsIndex;
                    lipsChanged = true;
                }
            case "hair":
                int newHairIndex = sharedPreferences.getInt("hair", 0);
                if (hairIndex != newHairIndex) {
                    hairIndex = newHairIndex;
                    hairChanged = true;
                }
            case "nose":
                int newNoseIndex = sharedPreferences.getInt("nose", 0);
                if (noseIndex != newNoseIndex) {
                    noseIndex = newNoseIndex;
                    noseChanged = true;
                }
            // The touch setting resets the scroll speed, so leftover momentum neither carries into
            // drag mode nor keeps turning the face once touch is off.
            case "Touch":
                touchEnabled = sharedPreferences.getBoolean("Touch", true);
                scrollSpeed = 0;
                break;
            case "gallery":
            case "path":
                break;
            // Keys not listed return without reloading the face picture.
            default:
                return;
        }
        // Every handled key ends by re-reading the gallery flag and picture; when gallery is on,
        // this also requests the buffer upload in onDrawFrame again.
        loadFacePicture(sharedPreferences);
    }

    /**
     * Puts the picture to use into SceneState.wallpaperBitmap: the file at "path" when "gallery"
     * is on and that file exists, otherwise the bundled default head. A missing path counts as no
     * file.
     */
    private void loadFacePicture(SharedPreferences sharedPreferences) {
        galleryEnabled = sharedPreferences.getBoolean("gallery", false);
        String filePath = sharedPreferences.getString("path", null);
        boolean isFileExists = filePath != null && (new File(filePath)).exists();
        if (isFileExists && galleryEnabled) {
            SceneState.wallpaperBitmap = BitmapFactory.decodeFile(filePath);
        } else {
            SceneState.wallpaperBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_men_head);
        }
    }

    void onTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The touch-down point is the reference for judging direction. A new touch adds
                // 0.1 to the active direction's extra speed; for example, 0.5 becomes 0.6, so the
                // next rebuilt speed is 1.6.
                touchDownX = event.getX();
                if (scrollRightActive) {
                    rightScrollVelocity += 0.1f;
                    FaceRenderer.rightSwipeCount = 0;
                }
                if (scrollLeftActive) {
                    leftScrollVelocity += 0.1f;
                    FaceRenderer.leftSwipeCount = 0;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                touchMoveCount++;
                float touchX = event.getX();
                // Direction is measured from the touch-down point, not from the previous move
                // event, so a drag that turns back still counts for its first side until it
                // crosses the starting x.
                if (touchX > touchDownX) {
                    touchMoveCount = 0;
                    reverseScroll = false;
                    scrollLeftActive = false;
                    scrollRightActive = true;
                } else if (touchX < touchDownX) {
                    touchMoveCount = 0;
                    reverseScroll = false;
                    scrollRightActive = false;
                    scrollLeftActive = true;
                } else {
                    if (touchMoveCount >= 1.01f) {
                        touchMoveCount = 0;
                    }
                }
                touchMoveCount = 0;
                break;
            }
            case MotionEvent.ACTION_UP: {
                touchMoveCount = 0;
                break;
            }
        }
    }

}

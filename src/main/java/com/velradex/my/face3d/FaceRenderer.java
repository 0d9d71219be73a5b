/*
 * Renders the interactive 3D face: a slowly spinning background and a head built from separately
 * swappable part meshes, drawn through the fixed-function GL10 pipeline. The constructor builds
 * every mesh, onSurfaceCreated uploads their buffers and sets GL state, and onSurfaceChanged sets
 * the projection. Each onDrawFrame reloads any part whose index in the shared SceneState differs
 * from the one last loaded, draws everything and turns the face. A capture request in SceneState
 * becomes a framebuffer read that is handed to ShareActivity from a worker thread, and drag input
 * arrives through static MainActivity fields that updateScroll reads.
 */
package com.velradex.my.face3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velradex.my.face3d.data.ShareData;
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
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class FaceRenderer implements GLSurfaceView.Renderer {
    public GL10 glContext;
    public Context context;
    /**
     * Background image model.
     */
    private final BackgroundModel backgroundModel;
    private final CheekModel cheekModel;
    private final ChinMesh chinModel;
    private final EarMesh earModel;
    private final ForeheadMesh foreheadModel;
    private final LipsMesh lipsModel;
    private final EyeModel eyeModel;
    private final HairMesh hairModel;
    /**
     * Each last*Index holds the index last loaded into that part's model; a mismatch with
     * SceneState triggers a reload.
     */
    private int lastEarIndex = 0;
    private int lastCheekIndex = 0;
    private int lastChinIndex = 0;
    private int lastLipsIndex = 0;
    private int lastNoseIndex = 0;
    private int lastEyeIndex = 0;
    private int lastHairIndex = 0;
    private int lastBackgroundIndex = 0;
    /**
     * Background turn in degrees, advanced by 0.02 each frame and wrapped once it passes 360.
     */
    private float spinAngle = 0.03f;
    /**
     * Per-frame change of rotationAngle for the idle sway; its sign flips whenever the face passes
     * ±20 degrees, and updateScroll sets it back to 0.1 when a drag hits a limit.
     */
    private float swaySpeed = 0.1f;
    private HeadModel headModel;
    private NoseMesh noseModel;
    private final long startTime;
    private final RelativeLayout loadingOverlay;
    /**
     * Surface size saved by onSurfaceChanged; captureScreenshot reads exactly this many pixels.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Latest captured image; the worker thread started by captureScreenshot saves this field
     * rather than a local copy.
     */
    private Bitmap captureBitmap;
    /**
     * Set on the first drawn frame, so the loading overlay is hidden only once.
     */
    private boolean loadingDone;


    /**
     * Only builds the mesh objects; no GL10 exists yet, so nothing is uploaded until
     * onSurfaceCreated.
     */
    FaceRenderer(Context context, RelativeLayout loading) {
        loadingOverlay = loading;
        // Used only to log how long it took until the first frame was drawn.
        startTime = System.currentTimeMillis();
        // Setup 3D models.
        this.context = context;
        backgroundModel = new BackgroundModel(context);
        headModel = new HeadModel(context);
        SceneState.init();
        cheekModel = new CheekModel(context);
        chinModel = new ChinMesh(context);
        earModel = new EarMesh(context);
        foreheadModel = new ForeheadMesh(context);
        lipsModel = new LipsMesh(context);
        noseModel = new NoseMesh(context);
        eyeModel = new EyeModel(context);
        hairModel = new HairMesh(context);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // GL buffers belong to the context, so every mesh uploads here; when the surface gets a
        // new context this runs again and uploads them afresh.
        headModel.uploadBuffers(gl);
        backgroundModel.loadBuffers(gl, SceneState.backgroundIndex);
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
        // LEQUAL also lets a fragment at the same depth as one already drawn pass, so parts drawn
        // later at equal depth over the head still show.
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // Black background.
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearColor(0, 0, 0, 0.5f);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        // Standard alpha blending. The alpha test discards fragments with alpha of 0.009 or less,
        // so they write no depth, and transparent texels don't hide what is drawn after them.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_ALPHA_TEST);
        gl.glAlphaFunc(GL10.GL_GREATER, 0.009f);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Kept so captureScreenshot can call glReadPixels on the same GL object.
        glContext = gl;
        if (gl != null) {
            if (!loadingDone) {
                System.out.println("loadingtime " + (System.currentTimeMillis() - startTime) / 1000f);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingOverlay != null) {
                            loadingOverlay.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                loadingDone = true;
            }
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            gl.glLoadIdentity();
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            // The background switch is checked on every frame, independently of the partsChanged
            // flag.
            if (lastBackgroundIndex != SceneState.backgroundIndex) {
                backgroundModel.setBackground(SceneState.backgroundIndex);
                lastBackgroundIndex = SceneState.backgroundIndex;
            }
            // Push and pop keep the background's translate, scale and spin from affecting the face
            // transform that follows.
            gl.glPushMatrix();
            // The background sits at z -16, behind the face at z -13; both lie inside the 0.8 to
            // 100 depth range set in onSurfaceChanged.
            gl.glTranslatef(0, -4.5f, -16);
            gl.glScalef(0.7f, 0.7f, 0.7f);
            gl.glRotatef(this.spinAngle, 0, 1, 0);
            backgroundModel.draw();
            gl.glPopMatrix();
            // Starting at 0.03, the spin passes 360 after about 18000 frames and is pulled back
            // near 0, which keeps the float small.
            spinAngle += 0.02f;
            if (spinAngle > 360.0f) {
                spinAngle -= 360.0f;
            }
            // Next, the face.
            // Transformations.
            gl.glPushMatrix();
            gl.glTranslatef(0, -4.1f, -13f);
            gl.glScalef(0.7f, 0.7f, 0.7f);
            // rotationAngle combines the idle sway with the drag scroll; both are updated at the
            // end of the frame.
            gl.glRotatef(this.rotationAngle, 0, 1, 0);
            // Each changed part is reloaded and re-uploaded on the GL thread, since buffers can
            // only be created while this context is current; the flag is cleared before the parts
            // are checked, so a part picked meanwhile is loaded on the next frame.
            if (SceneState.partsChanged) {
                SceneState.partsChanged = false;
                if (lastCheekIndex != SceneState.cheekIndex) {
                    cheekModel.loadModel(SceneState.cheekIndex);
                    cheekModel.loadBuffers(gl);
                    lastCheekIndex = SceneState.cheekIndex;
                }
                if (lastNoseIndex != SceneState.noseIndex) {
                    noseModel.loadModel(SceneState.noseIndex);
                    noseModel.uploadBuffers(gl);
                    lastNoseIndex = SceneState.noseIndex;
                }
                if (lastLipsIndex != SceneState.lipsIndex) {
                    lipsModel.readLipsFile(SceneState.lipsIndex);
                    lipsModel.uploadBuffers(gl);
                    lastLipsIndex = SceneState.lipsIndex;
                }
                if (lastEyeIndex != SceneState.eyeIndex) {
                    eyeModel.loadModel(SceneState.eyeIndex);
                    eyeModel.uploadBuffers(gl);
                    lastEyeIndex = SceneState.eyeIndex;
                }
                if (lastHairIndex != SceneState.hairIndex) {
                    hairModel.loadModel(SceneState.hairIndex);
                    hairModel.uploadBuffers(gl);
                    lastHairIndex = SceneState.hairIndex;
                }
                if (lastChinIndex != SceneState.chinIndex) {
                    chinModel.loadModel(SceneState.chinIndex);
                    chinModel.uploadBuffers(gl);
                    lastChinIndex = SceneState.chinIndex;
                }
                if (lastEarIndex != SceneState.earIndex) {
                    earModel.loadModel(SceneState.earIndex);
                    earModel.uploadBuffers(gl);
                    lastEarIndex = SceneState.earIndex;
                }
            }
            // With blending on, draw order matters: the head goes first, so each part mesh drawn
            // after it blends onto an already drawn head.
            headModel.draw(gl);
            earModel.draw(gl);
            foreheadModel.draw(gl);
            noseModel.draw(gl);
            eyeModel.draw(gl);
            hairModel.draw(gl);
            cheekModel.draw(gl);
            chinModel.draw(gl);
            lipsModel.draw(gl);
            // The capture runs after every mesh is drawn and before GLSurfaceView swaps buffers,
            // so glReadPixels sees the complete frame. The flag is cleared here whatever the
            // capture returned.
            if (SceneState.captureRequested) {
                captureScreenshot();
                SceneState.captureRequested = false;
            }
            gl.glPopMatrix();
            // Update rotation;
            rotationAngle += swaySpeed;
            if (rotationAngle > 20.0f || rotationAngle < -20.0f) {
                swaySpeed *= -1.0f;
            }
            // While a touch is active, updateScroll recomputes the speed; otherwise the last
            // scrollVelocity keeps turning the face by the same amount every frame.
            if (MainActivity.touchActive) {
                updateScroll();
            } else {
                rotationAngle += scrollVelocity;
            }
        }
    }

    private float rotationAngle = 0.02f;
    /**
     * Scroll speed in degrees per frame; being static, it is shared by every FaceRenderer
     * instance.
     */
    private static float scrollVelocity;
    /**
     * Frames during which a right or left drag has been applied; WallpaperRenderer.onTouch resets
     * these on touch-down.
     */
    static int rightSwipeCount;
    static int leftSwipeCount;

    /**
     * Turns the MainActivity drag state into scrollVelocity. While movingRight holds, the speed is
     * 1 plus MainActivity.rightScrollVelocity, capped at 9, and the frame count rises. From the
     * tenth frame the speed decays by 1/300 per frame (3 becomes 2.99) and is added to the angle.
     * It is then written back, and movingRight is cleared so the next frame continues the decay
     * instead of rebuilding the speed. The left branch mirrors this with negative speeds.
     */
    private void updateScroll() {
        if (MainActivity.movingRight) {
            scrollVelocity = 1 + MainActivity.rightScrollVelocity;
            if (scrollVelocity >= 9) {
                scrollVelocity = 9;
            }
            rightSwipeCount++;
        }
        if (MainActivity.movingLeft) {
            scrollVelocity = -(1 + MainActivity.leftScrollVelocity);
            if (scrollVelocity <= -9) {
                scrollVelocity = -9;
            }
            leftSwipeCount++;
        }

        if (leftSwipeCount >= 10) {
            // Once the decayed speed has risen to -0.1 or above, the count resets and the speed is
            // set to -0.2; with movingLeft cleared, this branch then stops turning the face until
            // a new drag raises the count.
            if (scrollVelocity >= -0.1) {
                leftSwipeCount = 0;
                scrollVelocity = -0.2f;
            } else {
                // A tap pins the speed at +0.2 instead of letting it decay.
                if (MainActivity.tapped) {
                    scrollVelocity = 0.2f;
                } else {
                    scrollVelocity += -(scrollVelocity / 300);
                }
                rotationAngle += scrollVelocity;
                // At the -20 limit the scroll stops and the idle sway restarts at +0.1, so the
                // face swings back.
                if (rotationAngle < -20) {
                    scrollVelocity = 0;
                    rotationAngle = -20;
                    swaySpeed = 0.1f;
                }
                // Stored positive, because the next left drag builds the speed as -(1 + this
                // value).
                MainActivity.leftScrollVelocity = -scrollVelocity;
                MainActivity.movingLeft = false;
            }
        }

        if (rightSwipeCount >= 10) {
            if (scrollVelocity <= 0.1) {
                rightSwipeCount = 0;
                scrollVelocity = .2f;
            } else {
                if (MainActivity.tapped) {
                    scrollVelocity = 0.2f;
                } else {
                    // Example: 2 becomes 2 - 2/300, about 1.9933.
                    scrollVelocity -= scrollVelocity / 300;
                }

                rotationAngle += scrollVelocity;
                // At the +20 limit the drag stops and the idle sway takes over again at +0.1.
                if (rotationAngle > 20) {
                    rotationAngle = 20;
                    scrollVelocity = 0;
                    swaySpeed = 0.1f;
                }
                MainActivity.rightScrollVelocity = scrollVelocity;
                MainActivity.movingRight = false;
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Setup our view port.
        gl.glViewport(0, 0, width, height);
        // Projection: 45 degree vertical field of view, width/height aspect, near plane 0.8 and
        // far plane 100; MODELVIEW is left current for onDrawFrame.
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, 45.0f, (float) width / height, 0.8f,
                100.0f);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Saved so captureScreenshot knows how many pixels to read.
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * Reads the current framebuffer with 'glReadPixels' and hands it to the share screen
     * on a background thread.
     *
     * @return the captured bitmap, or null when a capture is already in progress.
     */
    private Bitmap captureScreenshot() {
        // MainActivity.isActive lets only one capture proceed at a time: while it is set, the
        // request is dropped and null is returned.
        if (MainActivity.isActive) {
            SceneState.captureRequested = false;
            return null;
        } else {
            MainActivity.isActive = true;
        }
        int width = viewWidth;
        int height = viewHeight;

        try {
            // Two width*height arrays: one receives glReadPixels, the other receives the
            // converted, flipped result.
            int pixels[] = new int[width * height];
            int flipped[] = new int[width * height];
            IntBuffer pixelBuffer = IntBuffer.wrap(pixels);
            pixelBuffer.position(0);
            glContext.glReadPixels(0, 0, width, height, GL10.GL_RGBA,
                    GL10.GL_UNSIGNED_BYTE, pixelBuffer);

            // Convert buffer to vertically flipped image (for Android Bitmap), swapping red and blue:
            for (int i = 0; i < height; ++i) {
                for (int j = 0; j < width; ++j) {
                    int pixel = pixels[i * width + j];
                    // Example: 0x11223344 becomes 0x11443322; bits 16-23 and 0-7 trade places,
                    // while bits 24-31 and 8-15 stay.
                    int blue = (pixel >> 16) & 0xff;
                    int red = (pixel << 16) & 0x00ff0000;
                    int swapped = (pixel & 0xff00ff00) | red | blue;
                    // GL rows start at the bottom of the surface and Bitmap rows start at the top,
                    // so row i goes to row height-i-1; with a height of 4, row 0 becomes row 3.
                    flipped[(height - i - 1) * width + j] = swapped;
                }
            }

            captureBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            captureBitmap.copyPixelsFromBuffer(pixelBuffer);
            // The bitmap built from the flipped array is the one that gets saved and shared.
            captureBitmap = Bitmap.createBitmap(flipped, width, height, Bitmap.Config.ARGB_8888);

            // Disk writes and the activity launch happen off the GL thread, so rendering isn't
            // held up by file I/O.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    File directory = new File(Environment.getExternalStorageDirectory().toString() + "/My Face In 3D/");
                    directory.mkdirs();
                    File tempDirectory = new File(directory, ".temp");
                    tempDirectory.mkdirs();
                    // Both the capture and SceneState.wallpaperBitmap are written as PNGs to fixed
                    // names in the .temp folder, replacing earlier ones; saveBitmap returns null
                    // on any failure.
                    String imagePath = FileUtils.saveBitmap(context, captureBitmap, tempDirectory.getAbsolutePath() + "/temp.png");
                    String wallPath = FileUtils.saveBitmap(context, SceneState.wallpaperBitmap, tempDirectory.getAbsolutePath() + "/wall_temp.png");
                    if (imagePath != null && wallPath != null) {
                        // start share activity
                        Intent intent = new Intent(context, ShareActivity.class);
                        intent.putExtra("isCreation", false);
                        ShareData data = new ShareData();
                        data.setWallPath(wallPath);
                        data.setGallery(true);
                        data.setCheekIndex(SceneState.cheekIndex);
                        data.setChinIndex(SceneState.chinIndex);
                        data.setEarIndex(SceneState.earIndex);
                        data.setEyeIndex(SceneState.eyeIndex);
                        data.setHairIndex(SceneState.hairIndex);
                        data.setLipsIndex(SceneState.lipsIndex);
                        data.setNoseIndex(SceneState.noseIndex);
                        data.setBackgroundIndex(SceneState.backgroundIndex);
                        data.setImagePath(imagePath);
                        intent.putExtra("obj", data);
                        context.startActivity(intent);
                    } else {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Image not captured prefectly", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
            thread.start();


        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the new bitmap, or the value the field already held if an exception occurred
        // before it was assigned.
        return captureBitmap;
    }


}

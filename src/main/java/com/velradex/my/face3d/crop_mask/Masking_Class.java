/*
 * Lets the user frame a picture inside a centred square mask and hands the framed result to
 * SceneState. onCreate decodes the starting picture through loadBitmap, sizes the mask once layout
 * is measured, and wires the buttons. MatrixTouchListener then drags, pinch-scales and rotates the
 * picture by editing its image matrix, and scaleMode chooses which axes a pinch scales. The
 * gallery button replaces the picture through onActivityResult. OK snapshots the ImageView as
 * drawn, resamples it to 512 by 512, flips it vertically into SceneState.wallpaperBitmap and
 * finishes with RESULT_OK, while cancel finishes with RESULT_CANCELED.
 */
package com.velradex.my.face3d.crop_mask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velradex.my.face3d.SceneState;
import com.velradex.my.face3d.R;

/**
 * Activity that lets the user position a picture inside a centred square mask and returns the
 * framed result through SceneState; the picture comes from a file path in the intent extras or
 * from the gallery.
 */
public class Masking_Class extends Activity {
    ImageView okButton;
    ImageView cancelButton;
    ImageView horizontalButton;
    ImageView verticalButton;
    ImageView normalScaleButton;
    ImageView galleryButton;
    private ImageView mainImage;
    private Bitmap bitmap;
    /**
     * Side of the square mask in pixels, set on the first layout pass to the smaller of the
     * parent's measured width and height; it is zero until then.
     */
    private int maskSize;
    //0:both horizantal and vertical 1.only horizantal  2. only vertical
    private int scaleMode = 0;
    /**
     * File path from the "path" extra, used when "isfrom" is 1.
     */
    private String path = "";
    /**
     * File path from the "imagePath" extra, used for any other "isfrom" value.
     */
    private String imagePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.masking_layout);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        // Decodes the starting picture before the views are wired, so bitmap is ready when it is
        // set on mainImage below.
        loadBitmap();
        final RelativeLayout maskMainLayout = findViewById(R.id.mask_main);
        final RelativeLayout maskingLayout = findViewById(R.id.masking);
        // The parent has no size yet during onCreate, so the mask is sized in a global layout
        // callback once measurement is done.
        ViewTreeObserver vto = maskMainLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the mask is sized only on the first pass; the setLayoutParams
                // call below requests another layout.
                maskMainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int width = maskMainLayout.getMeasuredWidth();
                int height = maskMainLayout.getMeasuredHeight();
                // Example: a 1080 by 1500 parent gives a 1080 square, which the rule below
                // centres.
                maskSize = Math.min(width, height);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(maskSize, maskSize);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                maskingLayout.setLayoutParams(lp);
            }
        });
        mainImage = findViewById(R.id.main_image);
        verticalButton = findViewById(R.id.vertical);
        normalScaleButton = findViewById(R.id.norm_scale);
        horizontalButton = findViewById(R.id.horizantal);
        galleryButton = findViewById(R.id.mask_gallary);
        cancelButton = findViewById(R.id.cancel_mask);
        okButton = findViewById(R.id.ok_mask);
        // The three mode buttons only set scaleMode, which MatrixTouchListener reads on each pinch
        // move; the picture's current matrix is not reset.
        horizontalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleMode = 1;
            }
        });
        verticalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleMode = 2;
            }
        });
        normalScaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleMode = 0;
            }
        });
        // The first touch copies the ImageView's current matrix and switches it to MATRIX scale
        // type; later touches edit that copy.
        mainImage.setOnTouchListener(new MatrixTouchListener());
        mainImage.setImageBitmap(bitmap);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Draws the ImageView at its measured size, so the snapshot holds the picture with
                // the user's drag, scale and rotation applied.
                Bitmap output = Bitmap.createBitmap(mainImage.getMeasuredWidth(), mainImage.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                mainImage.draw(canvas);
                // Resamples the snapshot into a fixed 512 by 512 bitmap; the null source rect
                // stretches the whole snapshot to fit, so its aspect ratio is not kept.
                Bitmap result = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                Canvas canvas2 = new Canvas(result);
                canvas2.drawBitmap(output, null, new Rect(0, 0, 512, 512), null);
                SceneState.mode = 1;
                Matrix matrix = new Matrix();
                // Flips vertically; the consumer of SceneState.wallpaperBitmap receives the image upside
                // down relative to the screen.
                matrix.preScale(1.0f, -1.0f);
                // createBitmap with the flip matrix and filtering makes a new 512 by 512 bitmap
                // and leaves result itself unchanged.
                SceneState.wallpaperBitmap = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
                // The caller only gets a result code; the picture travels through SceneState
                // rather than through the intent.
                setResult(RESULT_OK);
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 5566 is the one onActivityResult checks for.
                startActivityForResult(photoPickerIntent, 5566);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Enters when the request code is 5566 or the result is RESULT_OK, and then only if data
        // is present.
        if(requestCode == 5566 || resultCode == RESULT_OK){
            if (data != null) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                // Looks up the file path column for the picked URI, since the decoding below works
                // from a file path.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // Null when the cursor has no row or no such column.
                String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                // Without a file path the picture shown is kept.
                if (picturePath == null) {
                    return;
                }
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first pass only reads the picture's size, without allocating pixels.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(picturePath, opts);
                int targetWidth = opts.outWidth;
                int targetHeight = opts.outHeight;
                opts.inJustDecodeBounds = false;
                // Finds the smallest inSampleSize that keeps both sides at most 1000 after integer
                // division. Example: for 4000 by 3000, 4000/3 is 1333, but 4000/4 is 1000 and
                // 3000/4 is 750, so the loop stops at 4. If the size can't be read, the sides are
                // -1 and the loop stops at 1.
                int scalingNeeded = 1;
                while (true) {
                    if ((targetWidth / scalingNeeded <= 1000) && (targetHeight / scalingNeeded <= 1000)) {
                        break;
                    }
                    scalingNeeded++;
                }
                opts.inSampleSize = scalingNeeded;
                // The second pass decodes the pixels at the chosen sample size.
                bitmap = BitmapFactory.decodeFile(picturePath, opts);
                try {
                    // Once a touch has switched the view to MATRIX scale type, the new picture
                    // appears under the listener's current drag, scale and rotation.
                    mainImage.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns touches on the picture into an image matrix: one finger drags, and two fingers
     * pinch-scale about their starting midpoint and rotate about the view centre. Each gesture
     * starts from savedMatrix, a copy taken when a finger goes down, so moves are measured from
     * the start of the gesture rather than added up event by event.
     */
    public class MatrixTouchListener implements View.OnTouchListener{
        /**
         * Matrix applied to the view after every event.
         */
        public Matrix matrix = new Matrix();
        /**
         * Snapshot of matrix taken at the start of the current gesture.
         */
        Matrix savedMatrix = new Matrix();
        // 0 is none, 1 is dragging, 2 is zooming
        int touchMode = 0;
        /**
         * Angle in degrees between the two fingers when the second one touched.
         */
        float startAngle = 0;
        // Remember some things for zooming
        PointF startPoint = new PointF();
        PointF midPoint = new PointF();
        /**
         * Finger distance when the second finger touched; the pinch scale is the current distance
         * divided by this.
         */
        float startSpacing = 1f;
        /**
         * X then Y of both fingers at second-finger-down; a non-null value marks that a start
         * angle was recorded.
         */
        float[] pointerCoords = null;
        float rotation = 0;
        /**
         * Set after the first touch copies the view's own matrix, so later touches keep building
         * on the user's matrix.
         */
        private boolean matrixSaved;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Handle touch events here...
            ImageView view = (ImageView) v;
            // Masking off the pointer index lets ACTION_POINTER_DOWN and ACTION_POINTER_UP match
            // for any finger.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: // first finger down only
                    if (!matrixSaved) {
                        // Copies the matrix the view uses for its current scale type before
                        // switching to MATRIX, so the picture does not jump on the first touch.
                        matrix.set(view.getImageMatrix());
                        view.setScaleType(ImageView.ScaleType.MATRIX);
                        matrixSaved = true;
                    }
                    savedMatrix.set(matrix);
                    startPoint.set(event.getX(), event.getY());
                    touchMode = 1;
                    pointerCoords = null;
                    break;
                case MotionEvent.ACTION_UP:
                // Lifting any finger ends the gesture; a remaining finger does not drag again
                // until a new ACTION_DOWN.
                case MotionEvent.ACTION_POINTER_UP: // first and second finger up
                    touchMode = 0;
                    pointerCoords = null;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: // first and second finger down
                    // startSpacing, midPoint and startAngle are taken together with savedMatrix,
                    // so scale and rotation are measured from this moment.
                    startSpacing = calcSpacing(event);
                    savedMatrix.set(matrix);
                    calcMidPoint(midPoint, event);
                    touchMode = 2;
                    pointerCoords = new float[4];
                    pointerCoords[0] = event.getX(0);
                    pointerCoords[1] = event.getX(1);
                    pointerCoords[2] = event.getY(0);
                    pointerCoords[3] = event.getY(1);
                    startAngle = calcRotation(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 1) { // movement of first finger
                        // Resetting to savedMatrix before translating makes the offset the total
                        // since ACTION_DOWN. Example: down at (100,200) and a move to (130,180)
                        // translate by (30,-20).
                        matrix.set(savedMatrix);
                        float[] data = new float[9];
                        matrix.getValues(data);
                        matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    }
                    else if(touchMode == 2 && event.getPointerCount() == 2)
                    {
                        // Runs only with exactly two pointers, since spacing and angle read
                        // pointers 0 and 1.
                        float endSpacing = calcSpacing(event);
                        matrix.set(savedMatrix);
                        // Spacings of 10 pixels or less are skipped, so nearly touching fingers
                        // cause no jump in scale. Example: a start spacing of 200 and a current
                        // one of 300 scale by 1.5 about the start midpoint.
                        if (endSpacing > 10f){
                            float scale = endSpacing / startSpacing;
                            if(scaleMode == 0)
                                matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            else if(scaleMode == 1)
                                matrix.postScale(scale, 1, midPoint.x, midPoint.y);
                            else if(scaleMode == 2)
                                matrix.postScale(1, scale, midPoint.x, midPoint.y);
                        }
                        if (pointerCoords != null){
                            // Rotation is the change in the finger-to-finger angle since
                            // second-finger-down, applied about the view centre rather than the
                            // finger midpoint. Example: a start of 30 degrees and a current 45
                            // rotate by 15.
                            rotation = calcRotation(event);
                            float r = rotation - startAngle;
                            matrix.postRotate(r, view.getMeasuredWidth() / 2, view.getMeasuredHeight() / 2);
                        }
                    }
                    break;
            }
            // Applied on every event, including downs and ups, where it re-sets the unchanged
            // matrix.
            view.setImageMatrix(matrix);
            // Returning true keeps the view receiving the rest of the gesture.
            return true; // indicate event was handled
        }

        private float calcRotation(MotionEvent event) {
            // atan2 of the vector from pointer 1 to pointer 0, converted to degrees between -180
            // and 180.
            double radians = Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1));
            return (float) Math.toDegrees(radians);
        }

        /**
         * Euclidean distance between pointers 0 and 1.
         */
        private float calcSpacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        /**
         * Writes the midpoint of pointers 0 and 1 into the given point.
         */
        private void calcMidPoint(PointF point, MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
        // Frees the decoded picture's pixels; the bitmap stored in SceneState is a separate bitmap
        // made on OK, so recycling this one does not touch it.
        if(bitmap != null)
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        Runtime.getRuntime().gc();
    }

    /**
     * Decodes the starting picture from a file path in the intent extras, downsampled so both
     * sides are at most maxSize, then rotates it by the "angle" extra when that is positive. Both
     * branches do the same two-pass decode and differ only in which extra gives the path.
     * getExtras must be non-null, since it is read without a check.
     */
    private void loadBitmap() {
        final int maxSize = 1000;
        int sampleSize = 1;
        final Bundle extras = getIntent().getExtras();
        // An "isfrom" of 1 reads "path"; any other value, including a missing key, which reads as
        // 0, reads "imagePath".
        int source = extras.getInt("isfrom");
        int imgRot = extras.getInt("angle", 0);
        if (source == 1) {
            path = extras.getString("path");
            BitmapFactory.Options opts = new BitmapFactory.Options();
            int targetWidth;
            int targetHeight;
            opts.inSampleSize = sampleSize;
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            targetWidth = opts.outWidth;
            targetHeight = opts.outHeight;
            opts.inJustDecodeBounds = false;
            int scalingNeeded = 1;
            // Same sample-size search as for gallery picks: smallest integer keeping both sides at
            // most maxSize (1000).
            while (((targetWidth / scalingNeeded) > maxSize)
                    || ((targetHeight / scalingNeeded) > maxSize))
                scalingNeeded++;
            opts.inSampleSize = scalingNeeded;
            bitmap = BitmapFactory.decodeFile(path, opts);
        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            int targetWidth;
            int targetHeight;
            imagePath = getIntent().getStringExtra("imagePath");
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, opts);
            targetWidth = opts.outWidth;
            targetHeight = opts.outHeight;
            opts.inJustDecodeBounds = false;
            int scalingNeeded = 1;
            while (((targetWidth / scalingNeeded) > maxSize)
                    || ((targetHeight / scalingNeeded) > maxSize))
                scalingNeeded++;
            opts.inSampleSize = scalingNeeded;
            bitmap = BitmapFactory.decodeFile(imagePath, opts);
        }
        // Only positive angles rotate; createBitmap with the rotation matrix makes a new bitmap
        // whose bounds fit the rotated picture, so 90 degrees swaps width and height.
        if (imgRot > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(imgRot);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true);
        }
    }
}

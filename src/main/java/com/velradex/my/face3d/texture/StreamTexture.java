package com.velradex.my.face3d.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import javax.microedition.khronos.opengles.GL10;

/**
 * A GL texture loaded from a drawable resource; loading another resource replaces its picture.
 */
public class StreamTexture {
    private final GL10 gl;
    private final Context context;
    private int textureId;

    public StreamTexture(GL10 gl, Context context) {
        this.gl = gl;
        this.context = context;
    }

    public void loadStream(int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // The name is made once, and later loads upload into it, so replacing the picture takes no
        // new name.
        if (textureId == 0) {
            textureId = SharedBitmapTexture.newName(gl);
        }
        SharedBitmapTexture.upload(gl, textureId, bitmap);
        // GL has its own copy after the upload, so the bitmap's memory is freed at once.
        bitmap.recycle();
    }

    public void bind() {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    }

    /**
     * Frees the texture's name; the texture is not bound again after.
     */
    public void delete() {
        gl.glDeleteTextures(1, new int[]{textureId}, 0);
    }
}

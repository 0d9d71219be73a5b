package com.velradex.my.face3d.texture;

import android.graphics.Bitmap;

import com.velradex.my.face3d.SceneState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * The face picture (SceneState.wallpaperBitmap) as a GL texture. Every face part binds it, and it
 * is uploaded again on the first bind after the picture changed, e.g. after a crop.
 */
public class SharedBitmapTexture {
    private final GL10 gl;
    private int textureId;
    private Bitmap uploaded;

    public SharedBitmapTexture(GL10 gl) {
        this.gl = gl;
    }

    public void bind() {
        if (textureId == 0) {
            textureId = newName(gl);
        }
        Bitmap picture = SceneState.wallpaperBitmap;
        if (picture != null && picture != uploaded) {
            upload(gl, textureId, picture);
            uploaded = picture;
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    }

    static int newName(GL10 gl) {
        int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        return names[0];
    }

    /**
     * Copies an ARGB_8888 bitmap, whose bytes are laid out R, G, B, A, into the named texture.
     */
    static void upload(GL10 gl, int textureId, Bitmap bitmap) {
        ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount()).order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(pixels);
        pixels.position(0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0,
                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
    }
}

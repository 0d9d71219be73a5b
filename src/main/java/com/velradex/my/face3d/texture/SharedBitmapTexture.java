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
        // glGenTextures never returns 0, so 0 means no name yet. The name is made on the first
        // bind, on the GL thread.
        if (textureId == 0) {
            textureId = newName(gl);
        }
        Bitmap picture = SceneState.wallpaperBitmap;
        // With a null picture, whatever was uploaded last stays bound. The same Bitmap object is
        // never uploaded twice.
        if (picture != null && picture != uploaded) {
            upload(gl, textureId, picture);
            uploaded = picture;
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    }

    /**
     * Frees the texture's name; the texture is not bound again after.
     */
    public void delete() {
        // If bind never ran, this deletes name 0, which GL ignores.
        gl.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    static int newName(GL10 gl) {
        int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        return names[0];
    }

    /**
     * Copies the bitmap into the named texture as R, G, B, A bytes.
     */
    static void upload(GL10 gl, int textureId, Bitmap bitmap) {
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Each ARGB int becomes four bytes R, G, B, A. For example, 0x80FF0000 shifts to
        // 0xFF000080, which is written big-endian as FF 00 00 80.
        ByteBuffer pixels = ByteBuffer.allocateDirect(argb.length * 4).order(ByteOrder.BIG_ENDIAN);
        for (int color : argb) {
            pixels.putInt((color << 8) | (color >>> 24));
        }
        pixels.position(0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0,
                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
    }
}

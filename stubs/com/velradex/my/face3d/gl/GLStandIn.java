package com.velradex.my.face3d.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the device's OpenGL ES 1.1, which is not here: a GL11 that lets a renderer run
 * outside GLSurfaceView's thread. It hands out names for glGen* and takes them back on glDelete*,
 * keeps each texture's pixels, notes every glDrawElements with the texture bound at the time,
 * answers glReadPixels with a frame of the clear colour, and ignores every other call.
 */
public class GLStandIn implements InvocationHandler {
    /** One entry a draw call: the texture name bound, then the number of indices drawn. */
    public final List<int[]> draws = new ArrayList<>();
    /** The RGBA bytes last given to each texture name. */
    public final Map<Integer, ByteBuffer> textures = new HashMap<>();
    /** The buffer and texture names handed out and not deleted since. */
    public final Set<Integer> liveNames = new HashSet<>();
    private int lastName;
    private int boundTexture;
    private int clearColor;

    public GL11 gl() {
        return (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[]{GL11.class}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "glGenBuffers":
            case "glGenTextures":
                for (int i = 0; i < (Integer) args[0]; i++) {
                    ((int[]) args[1])[(Integer) args[2] + i] = ++lastName;
                    liveNames.add(lastName);
                }
                break;
            case "glDeleteBuffers":
            case "glDeleteTextures":
                for (int i = 0; i < (Integer) args[0]; i++) {
                    int name = ((int[]) args[1])[(Integer) args[2] + i];
                    liveNames.remove(name);
                    textures.remove(name);
                }
                break;
            case "glBindTexture":
                boundTexture = (Integer) args[1];
                break;
            case "glTexImage2D":
                ByteBuffer pixels = ByteBuffer.allocate(((Buffer) args[8]).remaining());
                pixels.put((ByteBuffer) args[8]).flip();
                ((Buffer) args[8]).position(0);
                textures.put(boundTexture, pixels);
                break;
            case "glDrawElements":
                draws.add(new int[]{boundTexture, (Integer) args[1]});
                break;
            case "glClearColor":
                // Packed as GL lays out RGBA bytes, read back as a little-endian int.
                clearColor = 0;
                for (int i = 3; i >= 0; i--) {
                    clearColor = (clearColor << 8) | Math.round((Float) args[i] * 255);
                }
                break;
            // Unlike GL, which returns the rendered pixels, this gives every pixel the clear
            // colour whatever was drawn.
            case "glReadPixels":
                IntBuffer frame = (IntBuffer) args[6];
                for (int i = 0; i < (Integer) args[2] * (Integer) args[3]; i++) {
                    frame.put(i, clearColor);
                }
                break;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "GLStandIn";
        }
        Class<?> type = method.getReturnType();
        // Queries such as glIsTexture answer false here even for a live name, unlike GL.
        return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
    }
}

/*
 * Splits a polygon's index list into triangles by fanning from its first index: n indices give n-2
 * triangles, so [a,b,c,d] gives (a,b,c) and (a,c,d), and fewer than three indices give an empty
 * list. The three methods run the same loop for position, texture and normal indices, so their
 * outputs stay aligned triangle by triangle. Each call replaces its static field with the new
 * list.
 */
package com.velradex.my.face3d;

import java.util.Vector;

public class FanTriangulator {
    public static Vector<Short> vertexIndices;
    public static Vector<Short> texIndices;
    public static Vector<Short> normalIndices;

    public static Vector<Short> triangulateVertices(Vector<Short> vectorIn) {
        vertexIndices = new Vector<Short>();
        for (int i = 1; i < vectorIn.size() - 1; i++) {
            vertexIndices.add(vectorIn.get(0));
            vertexIndices.add(vectorIn.get(i));
            vertexIndices.add(vectorIn.get(i + 1));
        }
        return vertexIndices;
    }

    public static Vector<Short> triangulateTexCoords(Vector<Short> vectorIn) {
        texIndices = new Vector<Short>();
        for (int i = 1; i < vectorIn.size() - 1; i++) {
            texIndices.add(vectorIn.get(0));
            texIndices.add(vectorIn.get(i));
            texIndices.add(vectorIn.get(i + 1));
        }
        return texIndices;
    }

    public static Vector<Short> triangulateNormals(Vector<Short> vectorIn) {
        normalIndices = new Vector<Short>();
        for (int i = 1; i < vectorIn.size() - 1; i++) {
            normalIndices.add(vectorIn.get(0));
            normalIndices.add(vectorIn.get(i));
            normalIndices.add(vectorIn.get(i + 1));
        }
        return normalIndices;
    }
}

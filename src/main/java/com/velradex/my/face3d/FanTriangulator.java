package com.velradex.my.face3d;

import java.util.Vector;

/**
 * Fan triangulation of a polygon given as ordered vertex indices; each method stores its result in
 * its own static field, replaced on every call.
 */
public class FanTriangulator {
    public static Vector<Short> fanIndicesA;
    public static Vector<Short> fanIndicesB;
    public static Vector<Short> fanIndicesC;

    /**
     * Vertex 0 is joined with each neighbouring pair, so n indices give n-2 triangles; e.g.
     * 0,1,2,3 gives 0,1,2 and 0,2,3. Fewer than 3 indices give an empty result.
     */
    public static Vector<Short> triangulateFirst(Vector<Short> vectorIn) {
        fanIndicesA = new Vector<Short>();
        for (int i = 1; i < vectorIn.size() - 1; i++) {
            fanIndicesA.add(vectorIn.get(0));
            fanIndicesA.add(vectorIn.get(i));
            fanIndicesA.add(vectorIn.get(i + 1));
        }
        return fanIndicesA;
    }

    public static Vector<Short> triangulateSecond(Vector<Short> vectorIn) {
        fanIndicesB = new Vector<Short>();
        for (int i = 1; i < vectorIn.size() - 1; i++) {
            fanIndicesB.add(vectorIn.get(0));
            fanIndicesB.add(vectorIn.get(i));
            fanIndicesB.add(vectorIn.get(i + 1));
        }
        return fanIndicesB;
    }

    public static Vector<Short> triangulateThird(Vector<Short> vectorIn) {
        fanIndicesC = new Vector<Short>();
        for (int i = 1; i < vectorIn.size() - 1; i++) {
            fanIndicesC.add(vectorIn.get(0));
            fanIndicesC.add(vectorIn.get(i));
            fanIndicesC.add(vectorIn.get(i + 1));
        }
        return fanIndicesC;
    }
}

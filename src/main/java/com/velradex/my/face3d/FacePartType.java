/*
 * Declares the nine option kinds a face part can have, along with a package-visible array of nine
 * mipmap and drawable icon resource ids.
 */
package com.velradex.my.face3d;

public class FacePartType {
    public enum OptionType {
        NOSETYPE, EARSTYPE, LIPES, EYESTYPE, MALEHAIR, CHEEKS, CHIN, BGS, GELLARY
    }

    static Integer[] icons = new Integer[]{R.mipmap.gallery_36, R.mipmap.nose,
            R.mipmap.eye_new_icon, R.mipmap.hair_icon,
            R.mipmap.lip_36, R.mipmap.cheek_36, R.mipmap.chin_36,
            R.mipmap.ear_36, R.drawable.bg1_icon};
}

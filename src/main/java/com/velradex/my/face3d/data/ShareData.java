/*
 * Holds one creation as a Serializable value, so it can travel in the obj intent extra and be
 * turned into JSON by CreationSerializer. It stores two file paths, a gallery flag and eight part
 * indices that match SceneState's eight part fields. There is no logic beyond getters and setters.
 */
package com.velradex.my.face3d.data;

import java.io.Serializable;

/**
 * One captured face: the captured image, the face picture kept for the wallpaper, and the part
 * indices it was built from.
 */
public class ShareData implements Serializable {
    /**
     * Path of the captured image. CreationDisplayActivity matches a deleted_path result against
     * this path to find which entry to drop.
     */
    private String imagePath;
    /**
     * Path of the saved face picture. In the renderer test this PNG keeps the picture's own size
     * and colour.
     */
    private String wallPath;
    /**
     * Set by a capture: the wallpaper shows the face picture rather than the default head.
     */
    private boolean gallery;
    /**
     * This field has no setter, and CreationSerializer neither reads nor writes it, so restored
     * creations report false.
     */
    private boolean local;
    /**
     * Indices count from 0, the first model in each part list, as SceneState.init sets them. The
     * getters drop the Index suffix, matching the JSON keys.
     */
    private int backgroundIndex;
    private int cheekIndex;
    private int chinIndex;
    private int earIndex;
    private int eyeIndex;
    private int hairIndex;
    private int lipsIndex;
    private int noseIndex;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getWallPath() {
        return wallPath;
    }

    public void setWallPath(String wallPath) {
        this.wallPath = wallPath;
    }

    public void setGallery(boolean gallery) {
        this.gallery = gallery;
    }

    public boolean isGallery() {
        return gallery;
    }

    public boolean isLocal() {
        return local;
    }

    public int getBackground() {
        return backgroundIndex;
    }

    public void setBackgroundIndex(int backgroundIndex) {
        this.backgroundIndex = backgroundIndex;
    }

    public int getCheek() {
        return cheekIndex;
    }

    public void setCheekIndex(int cheekIndex) {
        this.cheekIndex = cheekIndex;
    }

    public int getChin() {
        return chinIndex;
    }

    public void setChinIndex(int chinIndex) {
        this.chinIndex = chinIndex;
    }

    public int getEar() {
        return earIndex;
    }

    public void setEarIndex(int earIndex) {
        this.earIndex = earIndex;
    }

    public int getEye() {
        return eyeIndex;
    }

    public void setEyeIndex(int eyeIndex) {
        this.eyeIndex = eyeIndex;
    }

    public int getHair() {
        return hairIndex;
    }

    public void setHairIndex(int hairIndex) {
        this.hairIndex = hairIndex;
    }

    public int getLips() {
        return lipsIndex;
    }

    public void setLipsIndex(int lipsIndex) {
        this.lipsIndex = lipsIndex;
    }

    public int getNose() {
        return noseIndex;
    }

    public void setNoseIndex(int noseIndex) {
        this.noseIndex = noseIndex;
    }
}

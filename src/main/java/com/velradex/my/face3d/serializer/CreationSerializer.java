/*
 * Converts a ShareData to a flat JSON object and back, for storage in the creations table. The
 * keys are image, wall, gallery and the eight part names. The local flag is not carried.
 */
package com.velradex.my.face3d.serializer;

import com.velradex.my.face3d.data.ShareData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a saved creation into the text stored in the creations database, and back.
 */
public class CreationSerializer {

    public String serialize(ShareData data) {
        try {
            // JSONObject.put with a null value removes the key, so a null path is left out, and
            // the optString fallback in deserialize brings it back as null.
            return new JSONObject()
                    .put("image", data.getImagePath())
                    .put("wall", data.getWallPath())
                    .put("gallery", data.isGallery())
                    .put("background", data.getBackground())
                    .put("cheek", data.getCheek())
                    .put("chin", data.getChin())
                    .put("ear", data.getEar())
                    .put("eye", data.getEye())
                    .put("hair", data.getHair())
                    .put("lips", data.getLips())
                    .put("nose", data.getNose())
                    .toString();
        } catch (JSONException e) {
            // put only fails on non-finite numbers, which none of these int or boolean fields can
            // hold.
            throw new IllegalStateException(e);
        }
    }

    public ShareData deserialize(String text) {
        try {
            JSONObject json = new JSONObject(text);
            ShareData data = new ShareData();
            data.setImagePath(json.optString("image", null));
            data.setWallPath(json.optString("wall", null));
            // getBoolean and getInt throw when a key is missing or cannot be converted, so gallery
            // and every part key are required, while both paths are optional.
            data.setGallery(json.getBoolean("gallery"));
            data.setBackgroundIndex(json.getInt("background"));
            data.setCheekIndex(json.getInt("cheek"));
            data.setChinIndex(json.getInt("chin"));
            data.setEarIndex(json.getInt("ear"));
            data.setEyeIndex(json.getInt("eye"));
            data.setHairIndex(json.getInt("hair"));
            data.setLipsIndex(json.getInt("lips"));
            data.setNoseIndex(json.getInt("nose"));
            return data;
        } catch (JSONException e) {
            // Bad stored text surfaces as an unchecked IllegalArgumentException that wraps the
            // JSON error.
            throw new IllegalArgumentException(e);
        }
    }
}

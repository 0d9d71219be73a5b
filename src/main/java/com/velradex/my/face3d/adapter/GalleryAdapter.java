/*
 * Fills a grid with thumbnails of saved images, one row per ShareData entry, read from that
 * entry's image path. getView decodes the file through decodeSampledBitmap on the calling thread
 * each time a row is asked for, and shows a default icon when that returns null or throws. The
 * decoder reads the file twice, once for the size and once for the scaled pixels, and passes the
 * result through BitmapEffects before returning it.
 */
package com.velradex.my.face3d.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velradex.my.face3d.BitmapEffects;
import com.velradex.my.face3d.R;
import com.velradex.my.face3d.data.ShareData;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<ShareData> items;


    public GalleryAdapter(Context context, ArrayList<ShareData> items) {
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    public ShareData getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = inflater.inflate(R.layout.gridview_with_dailogbox, null);
        ImageView imageCard = v.findViewById(R.id.imageView1);
        ShareData data = getItemAt(i);
        // On any exception or undecodable file the row falls back to the default app icon instead
        // of failing the whole grid.
        try {
            Bitmap thumbnail = decodeSampledBitmap(new File(data.getImagePath()));
            if (thumbnail != null) {
                imageCard.setImageBitmap(thumbnail);
            } else {
                imageCard.setImageResource(android.R.mipmap.sym_def_app_icon);
            }
        } catch (Exception e) {
            e.printStackTrace();
            imageCard.setImageResource(android.R.mipmap.sym_def_app_icon);
        }
        return v;

    }


    /**
     * Returns null if either decode fails, because exceptions are only logged; the row then shows
     * the fallback icon. The bounds-only pass reads the size without allocating pixels.
     */
    private Bitmap decodeSampledBitmap(File imageFile) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;

            FileInputStream boundsStream = new FileInputStream(imageFile);
            BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
            // The stream is closed and a new one opened for the second pass, since the bounds pass
            // has already consumed it.
            boundsStream.close();
            final int targetSize = 500;
            // The loop compares half of each side, divided by the sample size, with 500. Example:
            // a 4000x3000 image gives halves 2000 and 1500; at 2 they become 1000 and 750, both at
            // least 500, so the size doubles to 4; at 4 the height gives 375, below 500, so 4 is
            // used and the decode is about 1000x750.
            int halfWidth = boundsOptions.outWidth / 2;
            int halfHeight = boundsOptions.outHeight / 2;
            // Starts at 2 and only doubles, so the sample size is always a power of two of at
            // least 2, and an image with either side under 2000 pixels is decoded at sample size
            // 2.
            int sampleSize = 2;
            // grow the sample size while both halved sides stay at or above the target size
            while (true) {
                if (halfWidth / sampleSize < targetSize || halfHeight / sampleSize < targetSize) {
                    break;
                }
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            FileInputStream stream = new FileInputStream(imageFile);
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a decoded bitmap gets the rounded corners and border; a null result is returned
        // unchanged so getView falls back to the icon.
        if (bitmap != null) {

            int radius = 4;
            int margin = 8;
            int color = Color.WHITE;
            bitmap = BitmapEffects.addBorder(BitmapEffects.getRoundedBitmap(bitmap, radius), margin, 6, color);
        }
        return bitmap;
    }

}

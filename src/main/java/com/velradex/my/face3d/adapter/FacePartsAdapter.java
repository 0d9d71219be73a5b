/*
 * Shows a grid of face-part thumbnails from a list of FacePart items and reports taps to the
 * activity passed in. Each bind sets the row's image from the item's id and gives it the
 * highlighted background only when its position equals selectedPosition. A tap records that
 * position, calls the activity's onItemSelected for any of the listed option types, and rebinds
 * every row so only the tapped one stays highlighted.
 */
package com.velradex.my.face3d.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velradex.my.face3d.FacePart;
import com.velradex.my.face3d.FacePartType;
import com.velradex.my.face3d.MainActivity;
import com.velradex.my.face3d.R;

import java.util.ArrayList;

public class FacePartsAdapter extends RecyclerView.Adapter<FacePartsAdapter.ThumbnailHolder> {
    /**
     * Starts at -1, which matches no position, so no row is highlighted until the first tap.
     */
    int selectedPosition = -1;
    private ArrayList<FacePart> items;
    private Context context;
    /**
     * Overwritten on every bind with the bound item's type, and read by the click listener when a
     * tap arrives.
     */
    private Enum partType;

    /**
     * The activity is kept as a plain Context and cast to OnPartSelectedListener on each tap, so
     * it must implement that interface or the tap throws ClassCastException.
     */
    public FacePartsAdapter(ArrayList<FacePart> items, MainActivity context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_main, null);
        return new ThumbnailHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ThumbnailHolder holder, final int position) {
        if (position == selectedPosition) {
            holder.thumbnail.setBackgroundResource(R.drawable.rect_new1);
        } else {
            holder.thumbnail.setBackgroundResource(R.drawable.rect_new);
        }
        holder.thumbnail.setImageResource(items.get(position).getId());
        partType = items.get(position).getType();
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Highlights the tapped row at once; the notifyDataSetChanged call below then
                // rebinds all rows and clears the background of the row highlighted before.
                holder.thumbnail.setBackgroundResource(R.drawable.rect_new1);
                holder.thumbnail.invalidate();
                selectedPosition = position;
                // Every listed type leads to the same callback with the row position; a type
                // outside the list skips the callback but still updates selectedPosition and the
                // highlight.
                if (partType.equals(FacePartType.OptionType.GELLARY)) {
                    ((OnPartSelectedListener) context).onItemSelected(position);
                } else if (partType.equals(FacePartType.OptionType.NOSETYPE)) {
                    ((OnPartSelectedListener) context).onItemSelected(position);
                } else if (partType.equals(FacePartType.OptionType.EARSTYPE)) {
                    ((OnPartSelectedListener) context).onItemSelected(position);
                } else if (partType.equals(FacePartType.OptionType.EYESTYPE)) {
                    ((OnPartSelectedListener) context).onItemSelected(position);
                } else if (partType.equals(FacePartType.OptionType.MALEHAIR)) {
                    ((OnPartSelectedListener) context).onItemSelected(position);
                } else if (partType.equals(FacePartType.OptionType.LIPES)) {
                    ((OnPartSelectedListener) context).onItemSelected(position);
                } else if (partType.equals(FacePartType.OptionType.CHEEKS)) {
                    ((OnPartSelectedListener) context).onItemSelected(position);
                } else if (partType.equals(FacePartType.OptionType.CHIN)) {
                    ((OnPartSelectedListener) context).onItemSelected(position);
                } else if (partType.equals(FacePartType.OptionType.BGS)) {
                    ((OnPartSelectedListener) context).onItemSelected(position);
                }
                notifyDataSetChanged();

            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnPartSelectedListener {
        void onItemSelected(int position);
    }

    class ThumbnailHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;

        ThumbnailHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail1);
        }
    }

}

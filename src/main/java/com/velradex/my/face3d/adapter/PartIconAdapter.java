/*
 * Binds each drawable id in the given array to a thumbnail row and marks the row at selectedIndex
 * with the highlighted background. A tap writes its position into the static SceneState index for
 * this adapter's part type, raises SceneState.partsChanged, and rebinds all rows to move the
 * highlight. The highlight comes from the adapter's own selectedIndex, not from the value held in
 * SceneState.
 */
package com.velradex.my.face3d.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velradex.my.face3d.SceneState;
import com.velradex.my.face3d.FacePartType;
import com.velradex.my.face3d.R;

/**
 * Row adapter for one face-part option list. A tap stores the tapped row's index in the SceneState
 * field that matches partType.
 */
public class PartIconAdapter extends RecyclerView.Adapter<PartIconAdapter.FeatureHolder> {
    private final LayoutInflater inflater;
    private final int[] imageResIds;
    private Enum partType;
    private SharedPreferences preferences;
    /**
     * Starts at 0, so the first row is highlighted before any tap.
     */
    private int selectedIndex = 0;

    /**
     * partType decides which SceneState field a tap writes; GELLARY has no branch below, so taps
     * in such a list only raise the flag.
     */
    public PartIconAdapter(Context context, int[] imageResIds, FacePartType.OptionType partType) {
        inflater = LayoutInflater.from(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.partType = partType;
        this.imageResIds = imageResIds;
    }

    @Override
    public FeatureHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets the row take the parent's layout
        // parameters while RecyclerView attaches it itself.
        View itemView = inflater.inflate(R.layout.list_row, parent, false);
        return new FeatureHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final FeatureHolder holder, final int position) {
        if (position == selectedIndex) {
            holder.thumbnail.setBackgroundResource(R.drawable.rect_new1);
        } else {
            holder.thumbnail.setBackgroundResource(R.drawable.rect_new);
        }
        holder.thumbnail.setImageResource(imageResIds[position]);
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Highlights the tapped row at once; the notifyDataSetChanged call below rebinds
                // every row so the previously selected one returns to the plain background.
                holder.thumbnail.setBackgroundResource(R.drawable.rect_new1);
                holder.thumbnail.invalidate();
                // position is the value captured at bind time; it becomes both the new selection
                // and the value written to SceneState.
                selectedIndex = position;
                if (partType.equals(FacePartType.OptionType.MALEHAIR)) {
                    SceneState.hairIndex = position;
                } else if (partType.equals(FacePartType.OptionType.EYESTYPE)) {
                    SceneState.eyeIndex = position;
                } else if (partType.equals(FacePartType.OptionType.NOSETYPE)) {
                    SceneState.noseIndex = position;
                } else if (partType.equals(FacePartType.OptionType.LIPES)) {
                    SceneState.lipsIndex = position;
                } else if (partType.equals(FacePartType.OptionType.CHEEKS)) {
                    SceneState.cheekIndex = position;
                } else if (partType.equals(FacePartType.OptionType.CHIN)) {
                    SceneState.chinIndex = position;
                } else if (partType.equals(FacePartType.OptionType.EARSTYPE)) {

                    SceneState.earIndex = position;
                } else if (partType.equals(FacePartType.OptionType.BGS)) {
                    SceneState.backgroundIndex = position;
                }
                // Set for every tap, even when partType matches none of the branches above, and
                // after the index, so that the renderer finds the index once it sees the flag.
                SceneState.partsChanged = true;
                notifyDataSetChanged();

            }
        });
    }


    @Override
    public int getItemCount() {

        // Row count follows the array length; an empty array shows no rows.
        return imageResIds.length;
    }

    class FeatureHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;

        FeatureHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
        }
    }
}

/*
 * Loads every saved creation from the creations database into a static list, shows the list in a
 * grid, and opens the share screen on a tapped entry. Rows are deserialized in database order,
 * oldest first, and the database helper is closed once they are read. The share screen is started
 * for a result. When it reports a deleted image path, the matching entry is dropped from the list
 * and the grid is refreshed. The list and the tapped position are public statics, so they outlive
 * this activity instance.
 */
package com.velradex.my.face3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.velradex.my.face3d.adapter.GalleryAdapter;
import com.velradex.my.face3d.data.AppComponent;
import com.velradex.my.face3d.data.ShareData;
import com.velradex.my.face3d.serializer.CreationSerializer;

import java.util.ArrayList;

/**
 * My Creations: a grid of the saved faces. A tap opens the share screen on that face, from which
 * the arrows step through the others.
 */
public class CreationDisplayActivity extends Activity {
    public static ArrayList<ShareData> creations = new ArrayList<>();
    public static int selectedPosition;
    private GalleryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.creation_display);
        // A new list replaces the static one on each onCreate, so entries loaded by an earlier
        // instance never mix with this fresh read.
        creations = new ArrayList<>();
        CreationSerializer serializer = new CreationSerializer();
        AppComponent appComponent = new AppComponent(this);
        for (String serialized : appComponent.getCreations()) {
            // A row that is not valid JSON, or that lacks a part key, makes deserialize throw
            // IllegalArgumentException, and nothing here catches it.
            creations.add(serializer.deserialize(serialized));
        }
        appComponent.close();
        // The adapter is handed the same list object that onActivityResult later edits in place.
        adapter = new GalleryAdapter(this, creations);
        GridView grid = findViewById(R.id.creations_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                Intent intent = new Intent(CreationDisplayActivity.this, ShareActivity.class);
                intent.putExtra("isCreation", true);
                intent.putExtra("obj", creations.get(position));
                intent.putExtra("index", creations.size());
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result that carries deleted_path changes anything, and the database
        // row itself is not touched here.
        if (resultCode == RESULT_OK && data != null && data.hasExtra("deleted_path")) {
            String deletedPath = data.getStringExtra("deleted_path");
            for (int i = 0; i < creations.size(); i++) {
                if (deletedPath.equals(creations.get(i).getImagePath())) {
                    // Only the first entry with that image path is removed. With no match the list
                    // stays the same, but the grid is still told to refresh.
                    creations.remove(i);
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }
}

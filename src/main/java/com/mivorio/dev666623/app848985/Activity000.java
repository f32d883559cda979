/*
 * Shows a one-column list whose row at each position takes its title from activity_000_titles and,
 * when tapped, opens the screen named at that same position in activity_000_screens.
 */
package com.mivorio.dev666623.app848985;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start: lists the station screens (activity_000_screens, titled by activity_000_titles) and
 * opens the one tapped.
 */
public class Activity000 extends MivorioActivity {

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.activity_000);
        final String[] screens = this.getResources().getStringArray(R.array.activity_000_screens);
        // The titles must have at least as many entries as the screens, since the row count comes
        // from screens.
        final String[] titles = this.getResources().getStringArray(R.array.activity_000_titles);
        RecyclerView list = (RecyclerView) this.findViewById(R.id.recycler);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Not attached here, because RecyclerView attaches each row itself.
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_000_row, parent, false);
                // ViewHolder is abstract, so an empty subclass wraps the row.
                return new RecyclerView.ViewHolder(row) {
                };
            }

            // The row layout's root must be a TextView for the cast below.
            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(titles[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time, as a reused holder may have moved
                        // since binding.
                        openScreen(screens[holder.getAdapterPosition()]);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return screens.length;
            }
        });
    }

    void openScreen(String simpleName) {
        Intent intent = new Intent();
        // A simple name such as "Activity001" becomes the package name plus ".Activity001", so
        // each screen must be declared in that package.
        intent.setClassName(this, this.getPackageName() + "." + simpleName);
        this.startActivity(intent);
    }
}

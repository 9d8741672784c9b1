/*
 * Feeds a RecyclerView with plain ImageViews built in code, one per bitmap, and reports taps
 * through ImageRedactor.CustomItemClickListener. Both lists are kept by reference, so changes the
 * caller makes to them show once it notifies the adapter.
 */
package com.velvitia.wellappmessenger.imageredactor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvitia.wellappmessenger.R;

import java.util.ArrayList;

/**
 * The editor's strip: one square preview per entry of bitmapList (the last one is the add icon
 * while fewer than ten photos are loaded). The entry held in list_position is framed, and a tap
 * reports the entry's position to the listener.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

    private ArrayList<Bitmap> bitmapList;
    private ArrayList<Integer> list_position;
    private ImageRedactor.CustomItemClickListener listener;

    public ImageAdapter(ArrayList<Bitmap> bitmapList, ArrayList<Integer> list_position, ImageRedactor.CustomItemClickListener listener) {
        this.bitmapList = bitmapList;
        this.list_position = list_position;
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        ViewHolder(ImageView image) {
            super(image);
            this.image = image;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 64 dp in pixels; at a density of 2 that is 128 px, giving a frame of 128 / 20 = 6 px
        // after truncation.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, parent.getResources().getDisplayMetrics());
        int frame = size / 20;
        ImageView image = new ImageView(parent.getContext());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        params.setMargins(frame, frame, frame, frame);
        image.setLayoutParams(params);
        // Padding equal to the margin leaves a ring of background around the picture, which is
        // where the highlight colour shows.
        image.setPadding(frame, frame, frame, frame);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final ViewHolder holder = new ViewHolder(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not at creation, because a holder is reused
                // for other positions; NO_POSITION during a pending change makes the tap do
                // nothing.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) listener.onItemClick(v, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.image.setImageBitmap(bitmapList.get(position));
        // Both branches set a colour because a recycled view keeps its last one; contains boxes
        // the position to an Integer, which compares by value.
        if (list_position.contains(position))
            holder.image.setBackgroundColor(ContextCompat.getColor(holder.image.getContext(), R.color.wellapp_main_green));
        else
            holder.image.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return bitmapList.size();
    }
}

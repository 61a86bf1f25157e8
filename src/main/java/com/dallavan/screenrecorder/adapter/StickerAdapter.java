/*
 * Shows a list of drawable resource ids as image rows and reports taps by position to an optional
 * listener. The RecyclerView overrides hand off to createStickerViewHolder and bindSticker. The
 * listener is read when a tap happens, so it may be set after binding.
 */
package com.dallavan.screenrecorder.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;

import java.util.ArrayList;
import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter {
    private static final String TAG = "h";
    private List<Integer> stickers = new ArrayList<>();

    private Context context;
    private OnStickerClickListener listener = null;

    public StickerAdapter(Context context, List<Integer> stickers) {
        this.context = context;
        // Keeps the caller's list itself rather than a copy, so it must not change without
        // notifying the adapter.
        this.stickers = stickers;
    }




    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createStickerViewHolder.
        bindSticker((StickerViewHolder)holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStickerViewHolder(parent,viewType);
    }

    public StickerViewHolder createStickerViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_event, parent, false);
        return  new StickerViewHolder(view);

    }

    public void bindSticker(final StickerViewHolder holder, final int position){
        final Integer sticker = stickers.get(position);
        // Each entry is a drawable resource id and is set directly as the image.
        holder.imageView.setImageResource(sticker);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no listener, taps are ignored; the position passed is the one captured at
                // bind time.
                if (listener != null){
                    listener.onStickerClick(position);
                }
            }
        });
    }















    @Override
    public int getItemCount() {
        return stickers.size();
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public StickerViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageview);
        }
    }
    public interface OnStickerClickListener {
        void onStickerClick(int position);
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public StickerAdapter setOnStickerClickListener(OnStickerClickListener listener) {
        this.listener = listener;
        return this;
    }
}

/*
 * Feeds a RecyclerView grid in which each item view is itself a TextView. A tap calls profileClick
 * on the hosting activity with the profile and its index; the adapter never changes pos itself.
 * Only setPos moves the highlight, and it rebinds every item so the old highlight clears. The
 * context must be a SYVITIX_EditAudioActivity, because the click handler casts it.
 */
package syvitix.bjg.voicechangervoicerecorder.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import syvitix.bjg.voicechangervoicerecorder.R;
import syvitix.bjg.voicechangervoicerecorder.SYVITIX_EditAudioActivity;
import syvitix.bjg.voicechangervoicerecorder.model.SYVITIX_AudioProfile;

/**
 * The grid of voice profiles: each item shows a profile's title, the selected one highlighted. A
 * tap hands the profile to the editor.
 */
public class SYVITIX_SuperHero_Adapter extends RecyclerView.Adapter<SYVITIX_SuperHero_Adapter.Holder> {
    Activity mContext;
    public ArrayList<SYVITIX_AudioProfile> list;
    /**
     * This is the index of the highlighted item. A value outside 0..size-1, such as -1, highlights
     * nothing.
     */
    int pos;

    public SYVITIX_SuperHero_Adapter(Activity mContext, ArrayList<SYVITIX_AudioProfile> list, int pos) {
        this.mContext = mContext;
        this.list = list;
        this.pos = pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
        // The previously highlighted index is lost once pos is overwritten, so every item is
        // rebound to clear the old colour.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView attaches the item itself. The layout's root must
        // be a TextView, since Holder casts it.
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.syvitix_item_superhero, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, final int position) {
        holder.name.setText(list.get(position).getTitle());
        // The colour is set on every bind because a recycled view still carries the colour of its
        // previous item.
        holder.name.setBackgroundResource(position == pos ? R.color.item_selected : R.color.item);
        // A new listener replaces the one a recycled view carried, so a tap reports the profile at
        // the index this view now shows.
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SYVITIX_EditAudioActivity) mContext).profileClick(list.get(position), position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView name;

        Holder(View itemView) {
            super(itemView);
            // The whole item view is the title TextView, so taps and background both apply to it.
            name = (TextView) itemView;
        }
    }
}

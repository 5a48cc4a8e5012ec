/*
 * Feeds the home grid's RecyclerView from a list of ServiceItemBean. Each cell is inflated from
 * the app's dyrz_service_item layout and filled with the item's icon resource and name. A click
 * passes the cell's current position to the listener set by setOnItemClickListener.
 */
package com.garlator.dyrz.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlator.dyrz.bean.ServiceItemBean;
import com.garlator.dyrz.listener.MyItemClickListener;
import com.garlator.dyrz.utils.MResource;

import java.util.List;

/** The home grid's cells: icon and name; a click reports its position. */
public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.Holder> {
    private final List<ServiceItemBean> items;
    /**
     * Null until setOnItemClickListener is called; clicks before then do nothing.
     */
    private MyItemClickListener listener;

    public ServiceAdapter(List<ServiceItemBean> items) {
        this.items = items;
    }

    public void setOnItemClickListener(MyItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is found by name, so the embedding app must ship dyrz_service_item with the
        // views item_icon and item_name.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(MResource.getIdByName(parent.getContext(), "layout", "dyrz_service_item"), parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        ServiceItemBean item = items.get(position);
        holder.icon.setImageResource(item.getIcon());
        holder.name.setText(item.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at click time, so it stays right after items move; it
                    // can be RecyclerView.NO_POSITION while the cell is being removed.
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        Holder(View view) {
            super(view);
            icon = view.findViewById(MResource.getIdByName(view.getContext(), "id", "item_icon"));
            name = view.findViewById(MResource.getIdByName(view.getContext(), "id", "item_name"));
        }
    }
}

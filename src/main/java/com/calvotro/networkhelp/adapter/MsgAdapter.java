/*
 * Shows Msg objects as single TextView rows: setData swaps in the list and redraws,
 * onCreateViewHolder inflates item_msg, and onBindViewHolder fills each row. Type 0 goes at the
 * end edge in send_color, and any other type goes at the start edge in text_color.
 */
package com.calvotro.networkhelp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvotro.networkhelp.R;
import com.calvotro.networkhelp.bean.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * The message list: sent rows on the right, received ones on the left, in another colour.
 */
public class MsgAdapter extends RecyclerView.Adapter<MsgAdapter.ViewHolder> {
    private final Context context;
    /**
     * Starts empty, so getItemCount is 0 before the first setData.
     */
    private List<Msg> list = new ArrayList<>();

    public MsgAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<Msg> list) {
        // Keeps the caller's list itself, not a copy, so later changes by the caller show after
        // the next notify.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root view of item_msg must be a TextView, or this cast throws.
        return new ViewHolder((TextView) LayoutInflater.from(context).inflate(R.layout.item_msg, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Msg msg = list.get(position);
        boolean sent = msg.getType() == 0;
        holder.msgTv.setText(msg.getMsg());
        holder.msgTv.setGravity(sent ? Gravity.END : Gravity.START);
        holder.msgTv.setTextColor(context.getResources().getColor(sent ? R.color.send_color : R.color.text_color));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView msgTv;

        ViewHolder(TextView itemView) {
            super(itemView);
            msgTv = itemView;
        }
    }
}

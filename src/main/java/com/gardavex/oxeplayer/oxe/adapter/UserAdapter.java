/*
 * Holds the users in one final list that updataUsers refills and addUser extends. It builds one
 * TextView row per user, whose click hands that user to the listener.
 */
package com.gardavex.oxeplayer.oxe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.oxe.bean.User;

import java.util.ArrayList;
import java.util.List;

/** The users of the user panel, each showing its name; a tap tells the onUserListener. */
public class UserAdapter extends BaseAdapter {

    private final Context context;
    private final List<User> users = new ArrayList<>();
    private onUserListener listener;

    public UserAdapter(Context context) {
        this.context = context;
    }

    /** Replaces the shown users with a copy of the list, so addUser never changes the caller's list. */
    public void updataUsers(List<User> list) {
        users.clear();
        users.addAll(list);
    }

    public void addUser(User user) {
        // Appends at the end; like updataUsers it does not call notifyDataSetChanged, so the list
        // view shows the change only after the caller does.
        users.add(user);
    }

    public void setOnUserListener(onUserListener l) {
        this.listener = l;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes when users are replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_user, parent, false));
        final User user = users.get(position);
        view.setText(user.getName());
        // Rebound on each getView, so a recycled row reports its current user; with a null
        // listener the click is ignored.
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(user);
            }
        });
        return view;
    }

    public interface onUserListener {
        void onClick(User user);
    }
}

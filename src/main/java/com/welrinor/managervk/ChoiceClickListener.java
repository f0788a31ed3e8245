package com.welrinor.managervk;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Dialog click listener that forwards the captured account-switch state to
 * owner.onAccountSwitched.
 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final ProfileFragment owner;

    public final int index;

    public final int[] ids;

    public final String[] names;

    public final SharedPreferences prefs;

    public final SharedPreferences.Editor editor;

    public final ArrayList items;

    public final ArrayList itemIds;

    public final int[] orders;

    public final CircleImageView avatar;

    public final TextView nameView;

    public final CircleImageView avatar2;

    public final TextView nameView2;

    public ChoiceClickListener(ProfileFragment owner, int index, int[] ids, String[] names, SharedPreferences prefs, SharedPreferences.Editor editor, ArrayList items, ArrayList itemIds, int[] orders, CircleImageView avatar, TextView nameView, CircleImageView avatar2, TextView nameView2) {
        this.owner = owner;
        this.index = index;
        this.ids = ids;
        this.names = names;
        this.prefs = prefs;
        this.editor = editor;
        this.items = items;
        this.itemIds = itemIds;
        this.orders = orders;
        this.avatar = avatar;
        this.nameView = nameView;
        this.avatar2 = avatar2;
        this.nameView2 = nameView2;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is passed as the dialog supplies it: an item position for list clicks, or a
        // negative button constant for buttons.
        this.owner.onAccountSwitched(this.index, this.ids, this.names, this.prefs, this.editor, this.items, this.itemIds, this.orders, this.avatar, this.nameView, this.avatar2, this.nameView2, dialog, which);
    }
}

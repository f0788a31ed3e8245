/*
 * Forwards a choice made in an account-picker dialog to the owning ProfileFragment. The
 * constructor captures the state the fragment needs for the switch: stored preferences, group id
 * and title lists, and the image and text views to refresh. onClick passes all of it on to
 * ProfileFragment.onAccountSwitched, together with the dialog and the clicked index. The listener
 * does no work of its own.
 */
package com.welrinor.managervk;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final ProfileFragment owner;

    public final int beforeChoiceProfile;

    /**
     * An int array is passed by reference, so any write that onAccountSwitched makes to it is
     * visible to whoever created this listener.
     */
    public final int[] choiceAccount;

    public final String[] accountIds;

    public final SharedPreferences userData;

    public final SharedPreferences.Editor userDataEditor;

    public final ArrayList arrayListIdsGroups;

    public final ArrayList arrayListGroupsTitle;

    /**
     * Shared by reference in the same way as choiceAccount.
     */
    public final int[] choiceCommunity;

    public final CircleImageView photoGroup;

    public final TextView groupName;

    public final CircleImageView photoProfile;

    public final TextView profileName;

    public ChoiceClickListener(ProfileFragment owner, int beforeChoiceProfile, int[] choiceAccount, String[] accountIds, SharedPreferences userData, SharedPreferences.Editor userDataEditor, ArrayList arrayListIdsGroups, ArrayList arrayListGroupsTitle, int[] choiceCommunity, CircleImageView photoGroup, TextView groupName, CircleImageView photoProfile, TextView profileName) {
        this.owner = owner;
        this.beforeChoiceProfile = beforeChoiceProfile;
        this.choiceAccount = choiceAccount;
        this.accountIds = accountIds;
        this.userData = userData;
        this.userDataEditor = userDataEditor;
        this.arrayListIdsGroups = arrayListIdsGroups;
        this.arrayListGroupsTitle = arrayListGroupsTitle;
        this.choiceCommunity = choiceCommunity;
        this.photoGroup = photoGroup;
        this.groupName = groupName;
        this.photoProfile = photoProfile;
        this.profileName = profileName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // For a list dialog, which is the index of the tapped row; for a button it is one of the
        // negative DialogInterface button constants.
        this.owner.onAccountSwitched(this.beforeChoiceProfile, this.choiceAccount, this.accountIds, this.userData, this.userDataEditor, this.arrayListIdsGroups, this.arrayListGroupsTitle, this.choiceCommunity, this.photoGroup, this.groupName, this.photoProfile, this.profileName, dialog, which);
    }
}

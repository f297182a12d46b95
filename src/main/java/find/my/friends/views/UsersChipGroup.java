package find.my.friends.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import find.my.friends.data.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkable chips of friends: one chip per user, labelled with the user's name and tagged with
 * the user's id. The place screens read back the ids of the checked and unchecked chips.
 */
public class UsersChipGroup extends ChipGroup {

    public UsersChipGroup(Context context) {
        super(context);
    }

    public UsersChipGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the chips with one unchecked chip per user.
     */
    public void setUsers(List<UserProfile> users) {
        removeAllViews();
        for (UserProfile user : users) {
            Chip chip = new Chip(getContext());
            chip.setText(user.getName());
            chip.setCheckable(true);
            chip.setTag(user.id);
            addView(chip);
        }
    }

    /**
     * Checks the chips whose user id is among the given users and unchecks the others.
     */
    public void setCheckedUsers(List<UserProfile> users) {
        List<String> ids = new ArrayList<>();
        for (UserProfile user : users) {
            ids.add(user.id);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Chip) {
                ((Chip) child).setChecked(ids.contains(child.getTag()));
            }
        }
    }

    /**
     * @return the user ids of the checked chips, in chip order
     */
    public List<String> getCheckedUsersList() {
        return getUsersList(true);
    }

    /**
     * @return the user ids of the unchecked chips, in chip order
     */
    public List<String> getUncheckedUsersList() {
        return getUsersList(false);
    }

    private List<String> getUsersList(boolean checked) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Chip && ((Chip) child).isChecked() == checked) {
                ids.add((String) child.getTag());
            }
        }
        return ids;
    }
}

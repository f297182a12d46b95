package find.my.friends.ui;

import androidx.fragment.app.Fragment;

/** A screen opened by the navigator: its tag and its title. */
public abstract class ScreenFragment extends Fragment {

    /** The screen's tag, kept by the activity as {@code currentTag}. */
    public abstract String getScreenTag();

    /** The string resource of the screen's title. */
    public abstract int getTitleId();
}

package find.my.friends.ui;

/** A screen's presenter side: told when its screen is shown and hidden. */
public interface ActionListener {

    void onShown();

    void onHidden();
}

package find.my.friends.ui.addplace;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

final class BottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {

    final AddPlaceFragment fragment;

    BottomSheetCallback(AddPlaceFragment fragment) {
        this.fragment = fragment;
    }

    // 3 - expanded, 4 - collapsed
    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState) {
        if (newState == 3) {
            fragment.setExpanded(true);
        } else if (newState == 4) {
            fragment.setExpanded(false);
        }
    }

    @Override
    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        fragment.arrowImage.setRotation(slideOffset * 180);
    }
}

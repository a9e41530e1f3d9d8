/*
 * The getters return resource ids, a drawable for the icon and a string for the description, and
 * the click callback runs the screen's action.
 */
package com.motorola.ptt.entry.ui;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

/**
 * A screen of MainActivity that gives the floating action button its icon, description and action.
 */
public interface FloatingActionButtonHandler {

    void onFloatingActionButtonClicked();

    @DrawableRes
    int getFloatingActionButtonIcon();

    @StringRes
    int getFloatingActionButtonDescription();
}

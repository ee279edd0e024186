/*
 * Gathers placeholder classes in the order they are added, duplicates included, and passes them to
 * a new PlaceholderManager on build.
 */
package com.talrobex.dualspaceprox.ui.widget.placeholderview.builder;

import com.talrobex.dualspaceprox.ui.widget.placeholderview.core.PlaceHolder;
import com.talrobex.dualspaceprox.ui.widget.placeholderview.core.PlaceholderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the placeholder classes for a screen and builds their PlaceholderManager.
 */
public class PlaceholderBuilder {
    private final List<Class<? extends PlaceHolder>> placeholders = new ArrayList<>();

    public PlaceholderBuilder setPlaceholder(Class<? extends PlaceHolder> type) {
        placeholders.add(type);
        return this;
    }

    /**
     * PlaceholderManager copies the list, so later additions to this builder do not reach managers
     * already built.
     */
    public PlaceholderManager build() {
        return new PlaceholderManager(placeholders);
    }
}

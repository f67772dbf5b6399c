package com.velrerio.activity.shared;

/**
 * Implemented by screens that can show in a breadcrumb bar. The type is one of the BreadcrumbBar
 * constants.
 */
public interface Breadcrumbable {
    /** The thumbnail resource used when encoding in breadcrumbs. */
    public int getBreadcrumbResource();

    /**
     * Type of breadcrumb (HOME, NORMAL, EPHEMERAL). Different breadcrumbs may treat activities of
     * their own type or different types differently relative to displaying History.
     */
    public int getBreadcrumbType();
}

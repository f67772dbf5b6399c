package com.velrerio.activity.shared;

/**
 * Values returned by Breadcrumbable.getBreadcrumbType. The welcome screen reports BREADCRUMB_HOME.
 */
public interface BreadcrumbBar {
    public static final int BREADCRUMB_NORMAL = 0;
    public static final int BREADCRUMB_HOME = 1;
    public static final int BREADCRUMB_EPHEMERAL = 2;

    /** Refresh this breadcrumb bar. */
    public void update();

    /** Set the maximum depth (number of breadcrumbs) this bar will render. */
    public void setMaxDepth(int depth);

    /** Set the breadcrumb thumbnail resource for <code>breadcrumbable</code>. */
    public void setBreadcrumbResource(Breadcrumbable breadcrumbable, int resource);
}

package com.ixleria.ccl;

/**
 * One link of the navigation bar: its name, target, whether it is the current page, whether it is
 * shown, and an optional count shown beside it.
 */
public class NavigationModel {

    private final String linkName;
    private final String url;
    private final boolean currentPage;
    private boolean visible;
    private final int count;

    public NavigationModel(String linkName, String url, boolean currentPage, boolean visible) {
        this(linkName, url, currentPage, visible, 0);
    }

    public NavigationModel(String linkName, String url, boolean currentPage, boolean visible, int count) {
        this.linkName = linkName;
        this.url = url;
        this.currentPage = currentPage;
        this.visible = visible;
        this.count = count;
    }

    public String getLinkName() {
        return linkName;
    }

    public String getUrl() {
        return url;
    }

    public boolean isCurrentPage() {
        return currentPage;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getCount() {
        return count;
    }
}

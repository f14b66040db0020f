package common;

/**
 * One main-screen tab in the user's order, and whether it is shown.
 */
public class TabOrder {

    private final PageType pageType;
    private boolean enabled;

    public TabOrder(PageType pageType, boolean enabled) {
        this.pageType = pageType;
        this.enabled = enabled;
    }

    public PageType getPageType() {
        return pageType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return pageType + ":" + enabled;
    }
}

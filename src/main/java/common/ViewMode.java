package common;

/**
 * How a tab page lays out its rows.
 */
public enum ViewMode {
    LIST, GRID
}

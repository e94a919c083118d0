/*
 * Event carrying one title string, set once at construction and read back unchanged.
 */
package org.zj.weather.guava;

public class ToolBarTitleEvent {
    private String title;

    public ToolBarTitleEvent(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}

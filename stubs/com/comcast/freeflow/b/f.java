// Stand-in for the FreeFlow fork's grid layout parameters (obfuscated as b.f): only the members
// this app calls.
package com.comcast.freeflow.b;

public class f {

    public final int itemWidth;
    public final int itemHeight;
    public final int headerWidth;
    public final int headerHeight;
    public final int featuredItemWidth;
    public final int featuredItemHeight;
    public final int featuredHeaderWidth;
    public final int featuredHeaderHeight;
    /** Gap between columns, rows and sections. */
    public final int spacing;

    /** Plain sections' item and header sizes, then featured sections' item and header sizes, then the spacing. */
    public f(int itemWidth, int itemHeight, int headerWidth, int headerHeight,
             int featuredItemWidth, int featuredItemHeight, int featuredHeaderWidth, int featuredHeaderHeight,
             int spacing) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.headerWidth = headerWidth;
        this.headerHeight = headerHeight;
        this.featuredItemWidth = featuredItemWidth;
        this.featuredItemHeight = featuredItemHeight;
        this.featuredHeaderWidth = featuredHeaderWidth;
        this.featuredHeaderHeight = featuredHeaderHeight;
        this.spacing = spacing;
    }
}

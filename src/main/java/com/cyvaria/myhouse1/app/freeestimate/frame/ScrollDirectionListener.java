package com.cyvaria.myhouse1.app.freeestimate.frame;

/**
 * A listener that allow receiving callback when
 * list view scrolling direction change.
 * Up is defined as scrolling to top
 *      and down is defined as scrolling to bottom
 */
public interface ScrollDirectionListener {

     public void onScrollDown();
     public void onScrollUp();

}

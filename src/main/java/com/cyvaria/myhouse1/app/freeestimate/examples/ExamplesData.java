/*
 * Immutable holder for one example's title, text and int image value, set in the constructor and
 * read through getters.
 */
package com.cyvaria.myhouse1.app.freeestimate.examples;

public class ExamplesData {
	
	private String title;
	private String context;
	private int image;
	
	public ExamplesData(String aTitle, String aContext, int aImage) {
		this.title = aTitle;
		this.context = aContext;
		this.image = aImage;
    }

	public String getTitle() {
		return title;
	}

	public String getContext() {
		return context;
	}

	public int getImage() {
		return image;
	}
}

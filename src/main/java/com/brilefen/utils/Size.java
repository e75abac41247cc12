/*
 * Mutable integer width and height that can be resized in place to fit a bounding box while
 * keeping the aspect ratio.
 */
package com.brilefen.utils;

public class Size {

	private int width;
	private int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void scaleTo(int newWidth, int newHeight) {
		// fit into newWidth x newHeight while keeping the aspect ratio
		double newWidthD = width * (newHeight * 1.0 / height);
		double newHeightD = newHeight;
		if (newWidthD > newWidth) {
			newHeightD = height * (1.0 * newWidth / width);
			newWidthD = newWidth;
		}
		this.width = (int) newWidthD;
		this.height = (int) newHeightD;
	}

	public void scaleTo(Size newSize) {
		scaleTo(newSize.width, newSize.height);
	}
}

/*
 * Public fields naming one photo, its links and its pixel size.
 */
package com.caltefen.flowercollage.ui.social.gallery;

public class PhotoDescription {

	public String name;
	public String url;
	public String thumbUrl;
	public int width;
	public int height;
}

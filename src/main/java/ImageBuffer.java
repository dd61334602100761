/*
 * Wraps an LCDUI image and keeps a Graphics only when that image is mutable. setSize can override
 * the reported width and height. While an override is zero, its getter falls back to the image's
 * own dimension. setSize also resets the offsets and clips drawing to the chosen area.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer {

	Image image;
	Graphics graphics;
	
	int[] pixels;
	int[][] pixelRows;
	
	int offsetX;
	int offsetY;
	int width;
	int height;

	public ImageBuffer(Image image) {
		
		this.image = image;
		
		if (image.isMutable()) {
			graphics = image.getGraphics();
		}
	}
	
	public ImageBuffer(int w, int h) {
		
		image = Image.createImage(w, h);
		
		graphics = image.getGraphics();
	}
	
	public ImageBuffer(int resourceID) {
		
		this(Resources.getImage(resourceID));
	}
	
	/**
	 * Clipping is done only for mutable images, because only those got a Graphics in the
	 * constructor. A size with either side zero clips to the whole image instead.
	 */
	public final void setSize(int align, int w, int h) {
		
		offsetX = 0;
	    offsetY = 0;
	    width = w;
	    height = h;
	    
	    if (image.isMutable()) {
			if (hasSize()) {
				graphics.setClip(0, 0, w, h);
			}
			else {
				graphics.setClip(0, 0, image.getWidth(), image.getHeight());
			}
	    }
	}
	
	public final boolean hasSize() {
		
		return width != 0 && height != 0;
	}
	
	public final int getHeight() {
		
		return height != 0 ? height : image.getHeight();
	}
	
	public final void getPixels(int[] rgb, int offset, int scanLength, int x, int y, int w, int h) {
		
		image.getRGB(rgb, offset, scanLength, x, y, w, h);
	}
	
	public final int getWidth() {
		
		return width != 0 ? width : image.getWidth();
	}
}

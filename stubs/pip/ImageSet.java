/*
 * Stand-in for the phone's device library class pip.ImageSet (not served), for the debugger's
 * simulator. An image set is one image whose frames lie side by side, each frame as wide as the
 * image is high; createImageSet loads it with ImageIO from rootPath.
 */
package pip;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageSet {

	/** Folder that createImageSet reads images from. */
	public static File rootPath;

	private BufferedImage image;

	private ImageSet(BufferedImage image) {
		this.image = image;
	}

	public static ImageSet createImageSet(String name) throws IOException {
		BufferedImage img = ImageIO.read(new File(rootPath, name));
		if (img == null) {
			throw new IOException("not an image: " + name);
		}
		return new ImageSet(img);
	}

	public int getWidth(int frame) {
		return image.getHeight();
	}

	public int getHeight(int frame) {
		return image.getHeight();
	}

	/**
	 * Draws one frame with its top-left corner at (x, y); anchor 0 is the phone's TOP|LEFT.
	 */
	public void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
		int w = getWidth(frame);
		int h = getHeight(frame);
		int sx = frame * w;
		g.drawImage(image, x, y, x + w, y + h, sx, 0, sx + w, h, null);
	}
}

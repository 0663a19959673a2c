/*
 * Loads numbered images on demand and draws them through the MIDP Graphics given to setGraphics,
 * which must be set before any drawing call. Images come from the packed "/image.dat", or from
 * "/<index>.png" when their packed entry is missing or empty. getImage fills the images cache on
 * first use. setCaching decides whether the packed bytes stay in memory between loads.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {

	protected Image[] images;
	private Graphics graphics;
	private boolean caching;
	private byte[] imageData;
	private int[] offsets;

	protected SpriteSheet(short count) {
		images = new Image[count];
		loadOffsets();
	}

	// Reads the table of image start offsets from "/image.dat"
	private void loadOffsets() {
		try {
			DataInputStream stream;
			if ((stream = OptionStore.openResource("/image.dat")) != null) {
				// The file's first int N is followed by N+1 offsets, so entry i spans offsets[i]
				// up to offsets[i+1]. For example, offsets {0, 120, 300} give image 1 a length of
				// 180 bytes.
				int count = stream.readInt() + 1;
				offsets = new int[count];

				for (int index = 0; index < count; ++index) {
					offsets[index] = stream.readInt();
				}

				stream.close();
			}
		} catch (Exception e) {
		}

	}

	// Falls back to "/<index>.png" when the image is not packed in image.dat
	public final void loadImage(int index) {
		// The fallback covers three cases: no offset table, an index past the last entry, or an
		// entry whose length is zero or negative.
		if (offsets == null || index >= offsets.length - 1
				|| offsets[index + 1] - offsets[index] <= 0) {
			try {
				images[index] = Image.createImage("/" + index + ".png");
				return;
			} catch (Exception e) {
				return;
			}
		}

		loadImageData();
		// With caching off, the packed bytes are dropped after each load, so every packed image
		// reads the whole file again.
		images[index] = Image.createImage(imageData, offsets[index], offsets[index
				+ 1] - offsets[index]);
		if (!caching) {
			imageData = null;
		}

	}

	private Image getImage(int index) {
		if (images[index] == null) {
			loadImage(index);
		}

		return images[index];
	}

	public final int getImageWidth(int index) {
		return getImage(index).getWidth();
	}

	public final int getImageHeight(int index) {
		return getImage(index).getHeight();
	}

	public final void clearImages() {
		for (int index = 0; index < images.length; ++index) {
			images[index] = null;
		}

	}

	protected final void setGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public final void drawImage(int index, int x, int y) {
		graphics.drawImage(getImage(index), x, y, 0);
	}

	public final void drawImageOffset(int index, int x, int y, int width,
			int height, int offsetX, int offsetY) {
		setClip(x, y, width, height);
		drawImage(index, x + offsetX, y + offsetY);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void fillArc(int x, int y, int width, int height, int startAngle,
			int arcAngle) {
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public final void resetClip() {
		// Clears clipping by setting a fixed 1000 by 1000 clip at the origin.
		graphics.setClip(0, 0, 1000, 1000);
	}

	public final void setColorRgb(int red, int green, int blue) {
		graphics.setColor(red, green, blue);
	}

	public final void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void translate(int x, int y) {
		graphics.translate(x, y);
	}

	// Draws the image clipped to the frame; transform 1 and 2 draw a mirrored region
	public final void drawRegionFrame(int index, int x, int y, int width,
			int height, int offsetX, int offsetY, int transform) {
		// The clip is left set to the frame when this returns; drawImagePreservingClip is the
		// variant that restores the caller's clip.
		setClip(x, y, width, height);
		if (transform == 0) {
			drawImage(index, x + offsetX, y + offsetY);
		} else {
			// These are the frame space left after the offset. A negative value means the image
			// starts past the frame, and nothing is drawn.
			int visibleWidth = width - offsetX;
			int visibleHeight = height - offsetY;
			if (visibleWidth >= 0 && visibleHeight >= 0) {
				int imageWidth = getImageWidth(index);
				int imageHeight = getImageHeight(index);
				if (-offsetX <= imageWidth && -offsetY <= imageHeight) {
					int srcX = offsetX < 0 ? -offsetX : 0;
					int srcY = offsetY < 0 ? -offsetY : 0;
					// Example: frame width 40, offsetX 10 and image width 50 give visibleWidth 30,
					// srcX 0 and regionWidth 30, so only the columns that fit are copied. With
					// offsetX -10 they give srcX 10 and regionWidth 40.
					int regionWidth = offsetX >= 0
							&& imageWidth >= visibleWidth ? visibleWidth
							: imageWidth - srcX;
					int regionHeight = offsetY >= 0
							&& imageHeight >= visibleHeight ? visibleHeight
							: imageHeight - srcY;
					switch (transform) {
					case 1: {
						// Mirroring reflects the image's place in the frame. An image 30 wide in a
						// 40-wide frame at offsetX 0 takes the second branch, so destX is x+10 and
						// the image sits against the frame's right edge.
						int destX = imageWidth >= visibleWidth && offsetX >= 0 ? x
								: x - imageWidth + visibleWidth;
						int destY = offsetY >= 0 ? y + offsetY : y;
						graphics.drawRegion(getImage(index), srcX, srcY,
								regionWidth, regionHeight, Sprite.TRANS_MIRROR,
								destX, destY, 0);
						return;
					}
					case 2: {
						int destX = offsetX >= 0 ? x + offsetX : x;
						int destY = imageHeight >= visibleHeight && offsetY >= 0 ? y
								: y - imageHeight + visibleHeight;
						graphics.drawRegion(getImage(index), srcX, srcY,
								regionWidth, regionHeight, Sprite.TRANS_MIRROR_ROT180,
								destX, destY, 0);
						return;
					}
					// Any transform other than 0, 1 or 2 draws nothing.
					default:
						return;
					}
				}

			}
		}
	}

	public final void drawImagePreservingClip(int index, int x, int y,
			int transform) {
		// The caller's clip is saved here because drawRegionFrame leaves the clip set to the image
		// bounds.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		drawRegionFrame(index, x, y, getImageWidth(index),
				getImageHeight(index), 0, 0, transform);
		setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void setCaching(boolean caching) {
		this.caching = caching;
		if (this.caching) {
			loadImageData();
		} else {
			imageData = null;
		}

	}

	// Reads the offset table and the packed image bytes of "/image.dat"
	private void loadImageData() {
		if (imageData == null) {
			try {
				DataInputStream stream = OptionStore.openResource("/image.dat");
				int count;
				offsets = new int[count = stream.readInt() + 1];

				for (int index = 0; index < count; ++index) {
					offsets[index] = stream.readInt();
				}

				// The last offset equals the total length of the packed bytes, which follow the
				// offset table directly in the file.
				imageData = new byte[offsets[count - 1]];
				stream.readFully(imageData);
				stream.close();
			} catch (Exception e) {
			}

		}
	}
}

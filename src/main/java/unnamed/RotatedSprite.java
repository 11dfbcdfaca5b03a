/*
 * Builds a set of pre-rotated, smoothed images of one sprite frame and draws the image nearest a
 * requested angle. The constructor cuts a frame out of a horizontal strip image and rotates it in
 * equal steps across a quarter turn. The rotated frames are packed one after another in a single
 * pixel array. Each rotated frame is blurred with a weighted 3x3 kernel, its alpha is rounded to
 * the display's levels, and it is turned into an Image. snapAngle and drawFrame reduce an angle to
 * a step within its quarter turn, so angles 90 degrees apart use the same frame; after
 * releaseFrames, drawFrame draws nothing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RotatedSprite
{
    /**
     * Size of each frame: entry 0 is the unrotated size, later entries are the rotated bounding
     * boxes.
     */
    private int[] widths;
    private int[] heights;
    private int frameCount;
    private Image[] frames;    
    
    /**
     * frame is the 1-based column in the strip, clamped to 1-5, and nbr_frames is clamped to 1-90.
     * When more than one frame is built, alphaLevel must be at least 2, because the alpha rounding
     * steps by 256/(alphaLevel-1).
     */
    public RotatedSprite(String imagePath, int frame, int width, int height, int nbr_frames, int alphaLevel, byte centerWeight)
    {
	if (nbr_frames > 90)
	{
	    nbr_frames = 90;
	}
	if (nbr_frames < 1)
	{
	    nbr_frames = 1;
	}
	if (frame < 1)
	{
	    frame = 1;
	}
	if (frame > 5)
	{
	    frame = 5;
	}
	Image image = null;
	try
	{
	    image = Image.createImage(imagePath);
	}
	catch (IOException e) {}
	frameCount = nbr_frames;
	widths = new int[frameCount];
	heights = new int[frameCount];
	int[] offsets = new int[frameCount];
	frames = new Image[frameCount];
	widths[0] = width;
	heights[0] = height;
	offsets[0] = 0;
	int totalSize = 0;
	// FixedMath trig values are scaled by 1000 and angles are in degrees, as the *1000 and /1000
	// around these calls show. diagonalAngle is the angle of the corner diagonal, and the longer
	// side decides whether asin or acos gives it.
	int diagonal = FixedMath.sqrt(height * height + width * width);
	int diagonalAngle = 0;
	if (width > height)
	{
	    diagonalAngle = FixedMath.asin((height* 1000) / diagonal);
	}
	else
	{
	    diagonalAngle = FixedMath.acos((width * 1000) / diagonal);
	}
	// bounding box of the source frame rotated by each step of a quarter turn
	for (int frameIndex = 1; frameIndex < nbr_frames; frameIndex++)
	{
	    // Frame k is rotated by k*90/nbr_frames degrees, for example 30 and 60 for three frames,
	    // and gets a 2-pixel margin.
	    widths[frameIndex] = (FixedMath.cos(diagonalAngle - frameIndex * 90 / nbr_frames) * diagonal / 1000) + 2;
	    heights[frameIndex] = (FixedMath.sin(diagonalAngle + frameIndex * 90 / nbr_frames) * diagonal / 1000) + 2;
	}
	int maxSize = 0;
	for (int frameIndex = 0; frameIndex < nbr_frames; frameIndex++)
	{
	    // totalSize sizes the packed array that holds every frame; maxSize sizes the single buffer
	    // reused for each frame.
	    totalSize += widths[frameIndex] * heights[frameIndex];
	    if (widths[frameIndex] * heights[frameIndex] > maxSize)
	    {
		maxSize = widths[frameIndex] * heights[frameIndex];
	    }
	}
	int[] pixels = new int[totalSize];
	int[] frameBuffer = new int[maxSize];
	for (int idx = 0; idx < maxSize; idx++)
	{
	    frameBuffer[idx] = 0;
	}
	int[] sourcePixels = new int[image.getWidth() * image.getHeight()];
	image.getRGB(sourcePixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
	for (int y = 0; y < heights[0]; y++)
	{
	    for (int x = 0; x < widths[0]; x++)
	    {
		// The chosen frame starts at x offset (frame-1)*width in the strip, so frame 3 with width
		// 16 starts at column 32. It becomes frame 0 of the packed array.
		pixels[x + y * widths[0]] = sourcePixels[y * image.getWidth() + x + (frame - 1) * widths[0]];
	    }
	}
	if (frameCount == 1)
	{
	    frames[0] = Image.createRGBImage(pixels, widths[0], heights[0], true);
	    return;
	}
	int centerX = widths[0] / 2;
	int centerY = heights[0] / 2;
	// Frame 0 fills the first widths[0]*heights[0] entries. Rotated frames are written after it,
	// so each rotation reads only that unchanged region.
	int offset = widths[0] * heights[0];
	for (int frameIndex = 1; frameIndex < frameCount; frameIndex++)
	{
	    int sinAngle = FixedMath.sin((frameIndex * 90) / frameCount);
	    int cosAngle = FixedMath.cos((frameIndex * 90) / frameCount);
	    int halfWidth = widths[frameIndex] / 2;
	    int halfHeight = heights[frameIndex] / 2;
	    offsets[frameIndex] = offset;
	    for (int y = 0; y < heights[frameIndex]; y++)
	    {
		for (int x = 0; x < widths[frameIndex]; x++)
		{
		    pixels[y * widths[frameIndex] + x + offset] = 0;
		    // inverse rotation: find the source pixel that lands on (x, y)
		    int srcX = ((cosAngle * (x - halfWidth) + sinAngle * (y - halfHeight)) / 1000) + centerX;
		    int srcY = -((sinAngle * (x - halfWidth) - cosAngle * (y - halfHeight)) / 1000) + centerY;
		    // Destination pixels that map outside the source stay 0, which is fully transparent.
		    if (srcX > -1 && srcX < widths[0] && srcY > -1 && srcY < heights[0])
		    {
			pixels[y * widths[frameIndex] + x + offset] = pixels[srcY * widths[0] + srcX];
		    }
		}
	    }
	    offset += widths[frameIndex] * heights[frameIndex];
	}
	// 3x3 smoothing kernel with an adjustable center weight
	byte[] kernel = new byte[9];
	kernel[0] = 1;
	kernel[1] = 1;
	kernel[2] = 1;
	kernel[3] = 1;
	kernel[4] = centerWeight;
	kernel[5] = 1;
	kernel[6] = 1;
	kernel[7] = 1;
	kernel[8] = 1;
	// Copy of every rotated frame, so the blur reads unblurred values while it overwrites pixels
	// in place. Its index is the pixels index minus the size of frame 0.
	int[] rotated = new int[totalSize - heights[0] * widths[0]];
	for (int idx = 0; idx < totalSize - heights[0] * widths[0]; idx++)
	{
	    rotated[idx] = pixels[idx + heights[0] * widths[0]];
	}
	int blurOffset = widths[0] * heights[0];
	for (int frameIndex = 1; frameIndex < frameCount; frameIndex++)
	{
	    offsets[frameIndex] = blurOffset;
	    // The outermost row and column of each frame are skipped and keep their unblurred rotated
	    // values.
	    for (int y = 1; y < heights[frameIndex] - 1; y++)
	    {
		for (int x = 1; x < widths[frameIndex] - 1; x++)
		{
		    pixels[y * widths[frameIndex] + x + blurOffset] = 0;
		    int green = 0;
		    int blue = 0;
		    int red = 0;
		    int colorWeight = 0;
		    int alpha = 0;
		    int alphaWeight = 0;
		    for (int ky = 0; ky < 3; ky++)
		    {
			for (int kx = 0; kx < 3; kx++)
			{
			    // Only pixels with nonzero alpha gather their neighbours. A transparent pixel ends
			    // with all sums at 0 and is written as 0.
			    if (((rotated[y * widths[frameIndex] + x + blurOffset - widths[0] * heights[0]] >> 24) & 0xff) != 0)
			    {
				if (y - 1 + ky > -1 && x - 1 + kx > -1 && x - 1 + kx < widths[frameIndex] && y - 1 + ky < heights[frameIndex])
				{
				    // Colour averages use only non-transparent neighbours, so transparent black
				    // does not darken edges. Alpha averages over every neighbour, which softens
				    // the outline.
				    if (((rotated[(y - 1 + ky) * widths[frameIndex] + x - 1 + kx + blurOffset - widths[0] * heights[0]]) >> 24 & 0xff) != 0)
				    {
					blue += (rotated[(y - 1 + ky) * widths[frameIndex] + x - 1 + kx + blurOffset - widths[0] * heights[0]] & 0xff) * kernel[ky * 3 + kx];
					green += (rotated[(y - 1 + ky) * widths[frameIndex] + x - 1 + kx + blurOffset - widths[0] * heights[0]] >> 8 & 0xff) * kernel[ky * 3 + kx];
					red += (rotated[(y - 1 + ky) * widths[frameIndex] + x - 1 + kx + blurOffset - widths[0] * heights[0]] >> 16 & 0xff) * kernel[ky * 3 + kx];
					colorWeight += kernel[ky * 3 + kx];
				    }
				    alpha += (rotated[(y - 1 + ky) * widths[frameIndex] + x - 1 + kx + blurOffset - widths[0] * heights[0]] >> 24 & 0xff) * kernel[ky * 3 + kx];
				    alphaWeight += kernel[ky * 3 + kx];
				}
			    }
			}
		    }
		    if (colorWeight != 0)
		    {
			blue /= colorWeight;
			green /= colorWeight;
			red /= colorWeight;
		    }
		    if (alphaWeight != 0)
		    {
			// Example: with centerWeight 4 and an opaque pixel that has 3 opaque neighbours, alpha
			// is 255*7/12 = 148. With alphaLevel 5 the levels are 0, 64, 128 and 192, so 148 rises
			// to 192. Values above the top level stay unchanged, because the loop stops at 256.
			alpha /= alphaWeight;
			// round alpha up to the next level the display supports
			for (int level = 0; level < 256; level += 256 / (alphaLevel - 1))
			{
			    if (alpha != level)
			    {
				if (alpha < level)
				{
				    alpha = level;
				    break;
				}
			    }
			    else
			    {
				break;
			    }
			}
		    }
		    pixels[y * widths[frameIndex] + x + blurOffset] = blue | green << 8 | red << 16 | alpha << 24;
		}
	    }
	    blurOffset += widths[frameIndex] * heights[frameIndex];
	}
	// Each frame's slice is copied to the start of frameBuffer and turned into an image.
	// createRGBImage builds an immutable image from the array's current contents, so the buffer
	// can be refilled for the next frame.
	for (int frameIndex = 0; frameIndex < nbr_frames; frameIndex++)
	{
	    for (int idx = offsets[frameIndex]; idx < widths[frameIndex] * heights[frameIndex] + offsets[frameIndex]; idx++)
	    {
		int source = idx;
		int target = idx - offsets[frameIndex];
		if (target < frameBuffer.length)
		{
		    if (source < totalSize)
		    {
			frameBuffer[target] = pixels[source];
		    }
		    else
		    {
			frameBuffer[target] = 0;
		    }
		}
	    }
	    frames[frameIndex] = Image.createRGBImage(frameBuffer, widths[frameIndex], heights[frameIndex], true);
	}
	// Requests collection of the large temporary arrays.
	System.gc();
    }

    /**
     * Reduces angles of 360 or more modulo 360, then lowers the remainder within the quarter turn
     * to the largest multiple of 90/frameCount not above it. With 3 frames, 200 has remainder 20;
     * it is checked against 60, 30 and then 0, which gives 180. A negative angle matches no step
     * and is returned unchanged.
     */
    public final int snapAngle(int angle)
    {
	int snapped = 0;
	if (angle >= 360)
	{
	    angle %= 360;
	}
	snapped = 90 - 90 / frameCount;
	while (snapped > -1)
	{
	    if (angle % 90 >= snapped)
	    {
		angle = angle - angle % 90 + snapped;
		break;
	    }
	    snapped -= 90 / frameCount;
	}
	return angle;
    }
    
    /**
     * Picks the frame with the same snapping, using index = snapped*frameCount/90. With 3 frames,
     * an angle of 75 snaps to 60 and draws frame 2, while 200 draws frame 0.
     */
    public final void drawFrame(Graphics graphics, int angle, int x, int y)
    {
        if (widths == null)
	    return;
	if (heights == null)
	    return;
	if (frameCount == 0)
	    return;
	int snapped = 0;
	if (angle >= 360)
	{
	    angle %= 360;
	}
	snapped = 90 - 90 / frameCount;
	while (snapped > -1 && angle % 90 < snapped)
	    snapped -= 90 / frameCount;
	int frameIndex = snapped * frameCount / 90;
	if (frameIndex >= frameCount)
	    return;
	if (frames[frameIndex] == null)
	    return;
	// The half sizes center the image.
	graphics.drawImage(frames[frameIndex], x - widths[frameIndex] / 2, y - heights[frameIndex] / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Drops the images so they can be collected; after this, drawFrame returns at its null check.
     */
    public final void releaseFrames()
    {
	for (int i = 0; i < frameCount; i++)
	    frames[i] = null;
	System.gc();
    }
}

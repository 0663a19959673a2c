/**
 * Draws text from a glyph image and also measures and word-wraps it, using the same width for each
 * character. The constructor works out a running x offset for each glyph and builds a table from
 * character code to glyph index. Drawing, measuring and wrapping all look characters up through
 * that table, and they skip any code that has no glyph. Aligned drawing measures the text first
 * and then moves the start x before drawing.
 */
public final class BitmapFont 
{
	private byte[] charWidths;
	/**
	 * Left edge of each glyph inside the strip image, found by adding up the widths of the glyphs
	 * before it.
	 */
	private short[] charOffsets;
	// glyph index for each character code, -1 if the font has no glyph
	private short[] charIndex;
	private byte glyphHeight;
	private short firstFrame;
	private int letterSpacing;
	private boolean useFrames;
	
	public BitmapFont(short imageStart, byte[] widths, byte height, char[] chars)
	{
		firstFrame = imageStart;
		
		charWidths = widths;
		glyphHeight = height;
		
		charOffsets = new short[widths.length];
				
		// Running sum: widths {3,5,4} give offsets {0,3,8}, so glyph 2 starts 8 pixels into the
		// image.
		for (int i = 1; i < widths.length; i++) 
		{
			charOffsets[i] += charOffsets[i - 1] + widths[i - 1];
		}
		
		// The table size comes from the largest character code, so chars must hold at least one
		// entry. For example, chars {'A','C'} give a 68-entry table where slot 65 holds 0, slot 67
		// holds 1 and every other slot holds -1.
		char charMaximum = chars[0];
		for (int i = 1; i < chars.length; i++)
		{
			if (charMaximum < chars[i])
			{
				charMaximum = chars[i];
			}
		}
		
		charIndex = new short[charMaximum + 1];
		for (int i = 0; i < charIndex.length; i++) 
		{
			charIndex[i] = -1;
			
			for (int j = 0; j < chars.length; j++) 
			{
				// If a code appears twice, the break keeps its first position.
				if (i == chars[j]) 
				{
					charIndex[i] = (short) j;
					break;
				}
			}
		}
	}
	
	public final void draw(SpriteSheet g, int x, int y, String text)
	{
		drawChars(g, x, y, text.toCharArray(), 0, text.length());
	}
	
	private void drawChars(SpriteSheet g, int x, int y, char[] ch, int offset, int len)
	{
		g.resetClip();
		
		for (int i = offset; i < len; i++) 
		{
			// A code past the table or without a glyph draws nothing and does not move x.
			if (ch[i] >= charIndex.length || charIndex[ch[i]] == -1)
					continue;

			if (useFrames)
			{
				g.drawImage(firstFrame + charIndex[ch[i]], x, y);				
			}
			else
			{				
				// The strip path draws a window one glyph wide and glyph-height tall, with the
				// image shifted left by that glyph's offset, so only that glyph shows through.
				g.drawImageOffset(firstFrame, x, y, charWidths[charIndex[ch[i]]], 
						glyphHeight, -charOffsets[charIndex[ch[i]]], 0);				
			}
						
			// Each glyph moves x by its width minus letterSpacing.
			x += charWidths[charIndex[ch[i]]] - letterSpacing;
		}
		g.resetClip();
	}
	
	public final void drawAligned(SpriteSheet g, int x, int y, String text, byte align)
	{
		drawAlignedChars(g, x, y, text.toCharArray(), 0, text.length(), align);
	}
	
	private void drawAlignedChars(SpriteSheet g, int x, int y, char[] ch, int offset, int len, byte align)
	{
		// 1: centered, 2: right aligned, otherwise left aligned
		switch (align) 
 		{
 			case 1: 
 			{
 				// Example: text 40 pixels wide, centered at x 88, starts at 68; right-aligned at x
 				// 88 it would start at 48.
 				x -= measureChars(ch, offset, len)/2;
 				break;
 			}
			case 2: 
			{
				x -= measureChars(ch, offset, len);
				break;
			}
		}
	
		drawChars(g, x, y, ch, offset, len);
	}
	
	private int charAdvance(char ch)
	{
		if (ch >= charIndex.length || charIndex[ch] == -1)
			return 0;
		return charWidths[charIndex[ch]];
	}
	
	public final int measure(char[] ch)
	{
		return measureChars(ch, 0, ch.length);
	}
	
 	private int measureChars(char[] ch, int offset, int len) 
 	{
 		int width = 0;
 		int advance;
 		
 		for (int i = offset; i < len + offset; i++) 
 		{
 			if ((advance = charAdvance(ch[i])) == -1)
 				continue;

 			width += advance;
 		}
 		
 		// One letterSpacing is taken off for each gap between characters, which is the length
 		// minus one.
 		if (ch.length > 0)
 			width -= (ch.length - 1) * letterSpacing;
 		
 		return width;
 	}
 	
 	public final int measure(String text)
 	{
 		return measure(text.toCharArray());
 	}
 	
	public final int getHeight() 
 	{
 		return glyphHeight;
 	}

 	public final String[] wrap(char[] text, int wrapWidth) 
 	{
		int i, j, k;
		int wordWidth;
		int end, last;
		// pos stores the end index of each line; a line can end at most once per character, so
		// text.length slots are enough.
		int[] pos = new int[text.length];
		int lines = 0;
		end = 0;
		while (end < text.length) 
		{
			wordWidth = 0;
			last = 0;
			// wordWidth is measured from the start of the current line, not per word; last holds
			// the latest space that still fit.
			for (j = end; j < text.length; j++) 
			{
				if (text[j] == '\n') 
				{
					// A newline becomes a space in the caller's array, and the line ends right
					// after it.
					text[j] = ' ';
					pos[lines++] = j + 1;
					end = j + 1;
					break;
				}
				
				wordWidth += charAdvance(text[j]) - letterSpacing;
								
				if (wordWidth <= wrapWidth) 
				{
					if (text[j] == ' ') 
						last = j;
				} 
				else 
				{					
					// If a fitting space was seen after the line start, the line breaks after that
					// space; otherwise it cuts at the overflowing character. Example with 5-pixel
					// glyphs, no spacing, width 20 and "ab cd ef": 'd' reaches 25 with last at 2,
					// so the line ends at 3 and gives "ab ", then "cd ", then "ef".
					if (last > end) 
					{
						pos[lines++] = last + 1;
						end = last + 1;
					} 
					else 
					{
						pos[lines++] = j;
						end = j;
					}
					break;
				}
			}
			if (j == text.length)
				break;
		}

		// The leftover tail becomes the final line unless the text ended exactly on a break.
		if (end != text.length)
			pos[lines++] = text.length;

		String[] wrapText = new String[lines];
		
		i = 0;
		for (k = 0; k < lines; ++k) 
		{
			end = pos[k];
			wrapText[k] = new String(text, i, end - i);
			i = end;
		}
		
		return wrapText;
	}
}

/*
 * Static helpers for the tree view: a hex dump of a stream read in 16-byte lines.
 */
package com.ralnoro.contentserver.jcrtree;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers of the JCR tree view.
 */
public class Utils
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Hex dump of a stream, 16 bytes a line: offset, bytes in hex, and the printable characters.
	 */
	public static String byteStreamToHex(InputStream in)
	{
		StringBuilder out = new StringBuilder();
		byte[] line = new byte[16];
		long offset = 0;
		try
		{
			int n;
			// readLine fills all 16 bytes except at the end of the stream, so short reads do not
			// break the layout; a count of 0 ends the loop.
			while ((n = readLine(in, line)) > 0)
			{
				// The offset is printed as eight hex digits: after one full line it reads
				// 00000010.
				out.append(String.format("%08X  ", offset));
				StringBuilder chars = new StringBuilder();
				for (int i = 0; i < 16; i++)
				{
					if (i < n)
					{
						// Masked to 0..255, so byte -1 becomes 255 and prints as "FF".
						int b = line[i] & 0xFF;
						out.append(HEX[b >> 4]).append(HEX[b & 0xF]).append(' ');
						// Printable ASCII, 0x20 to 0x7E, is shown as is; anything else prints as
						// '.'.
						chars.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
					}
					else
						out.append("   ");
				}
				out.append(' ').append(chars).append('\n');
				offset += n;
			}
		}
		catch (IOException e)
		{
			// On a read error the message follows the lines already written.
			out.append(e.getMessage());
		}
		finally
		{
			try
			{
				// The stream is always closed here; a failure to close is ignored.
				in.close();
			}
			catch (IOException e)
			{}
		}
		return out.toString();
	}

	/**
	 * Returns less than line.length only once the stream has ended.
	 */
	private static int readLine(InputStream in, byte[] line) throws IOException
	{
		int n = 0;
		while (n < line.length)
		{
			int r = in.read(line, n, line.length - n);
			if (r < 0)
				break;
			n += r;
		}
		return n;
	}
}

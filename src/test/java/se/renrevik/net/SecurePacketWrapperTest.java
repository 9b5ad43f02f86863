/*
 * Checks SecurePacketWrapper framing. One instance encodes and a second, made with the same
 * 24-byte key, decodes, and packets must come back whole and in order however the byte stream is
 * split. A second test looks at the unencrypted layout that encodeRaw produces.
 */
package se.renrevik.net;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SecurePacketWrapperTest
{
	@Test
	public void encryptedPacketsFedInPiecesDecodeInOrder() throws Exception
	{
		byte[] key = new byte[24];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) (i * 7 + 1);
		SecurePacketWrapper sender = new SecurePacketWrapper(key);
		SecurePacketWrapper receiver = new SecurePacketWrapper(key);

		byte[][] payloads = { "short".getBytes("UTF-8"), new byte[3000], new byte[0], "0123456789".getBytes("UTF-8") };
		for (int i = 0; i < payloads[1].length; i++)
			payloads[1][i] = (byte) i;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (byte[] payload : payloads)
		{
			byte[] packet = sender.encode(payload, true);
			// With encryption on, each packet fills whole 16-byte blocks, even the one for the
			// empty payload.
			assertEquals(0, packet.length % 16);
			stream.write(packet);
		}

		// Fed in pieces of 7 bytes, so every piece boundary splits a cipher block.
		byte[] all = stream.toByteArray();
		List<byte[]> received = new ArrayList<byte[]>();
		for (int pos = 0; pos < all.length; pos += 7)
		{
			ByteBuffer piece = ByteBuffer.wrap(all, pos, Math.min(7, all.length - pos));
			// The inner loop runs until feed has used up the piece. Each time feed reports
			// m_bPacketAvailable, consume takes that packet before any more bytes go in.
			while (piece.remaining() > 0)
			{
				if (receiver.feed(piece, piece.remaining()).m_bPacketAvailable)
					received.add(receiver.consume());
			}
		}
		assertEquals(payloads.length, received.size());
		for (int i = 0; i < payloads.length; i++)
			assertTrue("packet " + i, Arrays.equals(payloads[i], received.get(i)));
	}

	@Test
	public void rawPacketHasSizeHeaderAndNoPadding() throws Exception
	{
		ByteBuffer buffer = ByteBuffer.allocate(64);
		byte[] packet = SecurePacketWrapper.encodeRaw(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, false, buffer, new byte[16]);
		// Unencrypted, the 8 payload bytes follow a 6-byte header, giving 14 bytes with no padding
		// up to 16. The header's first byte holds the length 8 and its other five bytes are zero
		// here.
		assertEquals(14, packet.length);
		assertArrayEquals(new byte[] { 8, 0, 0, 0, 0, 0 }, Arrays.copyOf(packet, 6));
	}
}

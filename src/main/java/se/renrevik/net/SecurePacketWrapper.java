/*
 * Frames byte-array packets behind a six-byte little-endian header and passes them through a pair
 * of AES/CBC ciphers that use no padding mode. Outgoing data goes through encode, which builds the
 * frame with encodeRaw and, when asked, encrypts it as whole 16-byte blocks. Incoming bytes go
 * through feed, which gathers them into 16-byte blocks and decrypts each one. From the first block
 * it parses the header, and it copies the rest into a payload array that consume then hands over.
 * Both ciphers carry CBC chaining state across calls, so frames must be decoded in the order they
 * were encoded.
 */
package se.renrevik.net;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePacketWrapper
{
	/**
	 * The header is a 4-byte length, a 1-byte encryption flag and a 1-byte padding count, which
	 * leaves 10 bytes of the first block for payload.
	 */
	private static final int	msc_HeaderSize	= 6;
	private static final int	msc_BlockSize	= 16;

	/**
	 * Result of feed: whether a whole packet is ready for consume, and how many of the bytes feed
	 * was asked to process are still unread in the buffer.
	 */
	public class feedResult
	{
		public feedResult(boolean _bPacket, int _nBytesLeft)
		{
			m_bPacketAvailable = _bPacket;
			m_nBytesLeft = _nBytesLeft;
		}

		public boolean	m_bPacketAvailable;
		public int		m_nBytesLeft;
	}

	public enum EIncomingState
	{
		ReadingHeader, ReadingBody,
	}

	/**
	 * The key goes straight to AES, so a key length that AES rejects comes out as a
	 * CryptoSetupException from the cipher init.
	 */
	public SecurePacketWrapper(byte[] _Key) throws CryptoSetupException
	{
		mp_CryptoKey = _Key;

		mp_IncomingState = EIncomingState.ReadingHeader;
		mp_IncomingReadPos = 0;
		mp_IncomingBlock = new byte[msc_BlockSize];
		mp_OutgoingBuffer = ByteBuffer.allocate(1024);
		mp_OutgoingBuffer.order(ByteOrder.LITTLE_ENDIAN);
		mp_OutgoingPadding = new byte[msc_BlockSize];

		try
		{
			mp_EncryptionCipher = Cipher.getInstance("AES/CBC/NoPadding");
			mp_DecryptionCipher = Cipher.getInstance("AES/CBC/NoPadding");
		}
		catch(NoSuchAlgorithmException _Ex)
		{
			throw new CryptoSetupException("Runtime does not recognize AES/CBC/NoPadding as a valid cipher description: " + _Ex.getMessage());
		}
		catch(NoSuchPaddingException _Ex)
		{
			throw new CryptoSetupException("Runtime does not recognize AES/CBC/NoPadding as a valid cipher description: " + _Ex.getMessage());
		}

		// Both ciphers start from the same all-zero IV; after that, each one chains on its own
		// previous block.
		byte[] ZeroIV = new byte[msc_BlockSize];
		SecretKey Key = new SecretKeySpec(mp_CryptoKey, "AES");

		try
		{
			mp_EncryptionCipher.init(Cipher.ENCRYPT_MODE, Key, new IvParameterSpec(ZeroIV));
		}
		catch(InvalidKeyException _Ex)
		{
			throw new CryptoSetupException("Could not init encryption cipher:" + _Ex.getMessage());
		}
		catch(InvalidAlgorithmParameterException _Ex)
		{
			throw new CryptoSetupException("Could not init encryption cipher:" + _Ex.getMessage());
		}

		try
		{
			mp_DecryptionCipher.init(Cipher.DECRYPT_MODE, Key, new IvParameterSpec(ZeroIV));
		}
		catch(InvalidKeyException _Ex)
		{
			throw new CryptoSetupException("Could not init decryption cipher:" + _Ex.getMessage());
		}
		catch(InvalidAlgorithmParameterException _Ex)
		{
			throw new CryptoSetupException("Could not init decryption cipher:" + _Ex.getMessage());
		}
	}

	/**
	 * Reads up to _nBytesToProcess bytes from _Buf's position in 16-byte blocks and keeps a
	 * partial block across calls. It stops as soon as one packet is complete, so the caller must
	 * call again with m_nBytesLeft. _Buf needs at least that many bytes remaining.
	 */
	public feedResult feed(ByteBuffer _Buf, int _nBytesToProcess) throws InternalErrorException
	{
		while(_nBytesToProcess > 0)
		{
			int nBytesToRead = Math.min(msc_BlockSize - mp_IncomingReadPos, _nBytesToProcess);
			_Buf.get(mp_IncomingBlock, mp_IncomingReadPos, nBytesToRead);

			mp_IncomingReadPos += nBytesToRead;
			_nBytesToProcess -= nBytesToRead;

			if(mp_IncomingReadPos != msc_BlockSize)
			{
				// Not enough data
				continue;
			}

			mp_IncomingReadPos = 0;
			byte[] DecryptedBlock = decryptBlock(mp_IncomingBlock);
			ByteBuffer BlockReader = ByteBuffer.wrap(DecryptedBlock);
			BlockReader.order(ByteOrder.LITTLE_ENDIAN);

			if(mp_IncomingState == EIncomingState.ReadingHeader)
			{
				// We expect a header
				mp_IncomingPacketSize = BlockReader.getInt();
				mp_IncomingPacketEncryption = BlockReader.get();
				mp_IncomingPacketPaddingBytes = BlockReader.get();

				if(mp_IncomingPacketEncryption == 0)
				{
					// Padding is ignored for unencrypted packets
					mp_IncomingPacketPaddingBytes = 0;
				}

				// The padding byte is read as a signed value, which is why it is checked for a
				// negative. Padding must fit within one block and within the stated size.
				if(mp_IncomingPacketSize < 0 || mp_IncomingPacketPaddingBytes < 0 || mp_IncomingPacketPaddingBytes >= msc_BlockSize
						|| mp_IncomingPacketPaddingBytes > mp_IncomingPacketSize)
				{
					throw new InternalErrorException("Invalid packet header: size " + mp_IncomingPacketSize + ", padding " + mp_IncomingPacketPaddingBytes);
				}

				// Example: 20 data bytes sent encrypted give size 26 and padding 6, so the payload
				// is 20. Ten bytes come from this block and ten from the next one.
				mp_IncomingPacketPayloadSize = mp_IncomingPacketSize - mp_IncomingPacketPaddingBytes;

				mp_IncomingPacketBuffer = new byte[mp_IncomingPacketPayloadSize];
				mp_IncomingPacketBufferPos = 0;
				int nBytesToCopy = Math.min(msc_BlockSize - msc_HeaderSize, mp_IncomingPacketPayloadSize);
				BlockReader.get(mp_IncomingPacketBuffer, mp_IncomingPacketBufferPos, nBytesToCopy);
				mp_IncomingPacketBufferPos += nBytesToCopy;

				mp_IncomingState = EIncomingState.ReadingBody;
				mp_IncomingReadPos = 0;
			}
			else if(mp_IncomingState == EIncomingState.ReadingBody)
			{
				// Copies only what the payload still lacks, so the trailing padding in the final
				// block is dropped.
				int nBytesToCopy = Math.min(msc_BlockSize, mp_IncomingPacketPayloadSize - mp_IncomingPacketBufferPos);
				BlockReader.get(mp_IncomingPacketBuffer, mp_IncomingPacketBufferPos, nBytesToCopy);
				mp_IncomingPacketBufferPos += nBytesToCopy;
			}

			// This is also reached right after the header when the payload fits in the header
			// block's 10 spare bytes or is empty.
			if(mp_IncomingPacketBufferPos == mp_IncomingPacketPayloadSize)
			{
				mp_IncomingState = EIncomingState.ReadingHeader;
				// mp_IncomingReadPos is already 0 here, so the next call starts on a block
				// boundary; the unread bytes stay in _Buf.
				return new feedResult(true, _nBytesToProcess);
			}
		}
		return new feedResult(false, 0);
	}

	/**
	 * Call this after feed reports a packet. It hands the array to the caller and clears the
	 * field, so a second call returns null until feed reads another header.
	 */
	public byte[] consume()
	{
		byte[] Tmp = mp_IncomingPacketBuffer;
		mp_IncomingPacketBuffer = null;
		return Tmp;
	}

	/**
	 * Encrypted frames pass through the chaining encryption cipher, so the receiver must decode
	 * them in this same order.
	 */
	public byte[] encode(byte[] _Data, boolean _bEncrypt) throws InternalErrorException
	{
		byte[] Packet = encodeRaw(_Data, _bEncrypt, mp_OutgoingBuffer, mp_OutgoingPadding);
		if(_bEncrypt)
		{
			return encryptBlocks(Packet);
		}
		else
		{
			return Packet;
		}
	}

	/**
	 * Example: 20 encrypted bytes make 6 + 20 = 26, and 26 % 16 = 10. Six padding bytes bring the
	 * frame to 32, and the length field holds 26. Unencrypted frames get no padding, so their
	 * length field equals the data length.
	 */
	public static byte[] encodeRaw(byte[] _Data, boolean _bEncrypt, ByteBuffer _OutgoingBuffer, byte[] _OutgoingPadding) throws InternalErrorException
	{
		int nOutputBytes = msc_HeaderSize + _Data.length;
		int nPaddingBytes = 0;
		
		int nDeltaBytes = nOutputBytes % msc_BlockSize;

		if(_bEncrypt && nDeltaBytes > 0)
		{
			nPaddingBytes = msc_BlockSize - nDeltaBytes;
			nOutputBytes += nPaddingBytes;
		}

		// A buffer that is too small is replaced only for this call; the caller's buffer is left
		// as it was.
		if(_OutgoingBuffer.limit() < nOutputBytes)
		{
			_OutgoingBuffer = ByteBuffer.allocate(nOutputBytes + 1024);
		}

		_OutgoingBuffer.order(ByteOrder.LITTLE_ENDIAN);
		_OutgoingBuffer.putInt(nOutputBytes - msc_HeaderSize);

		if(_bEncrypt)
		{
			_OutgoingBuffer.put((byte) 1);
		}
		else
		{
			_OutgoingBuffer.put((byte) 0);
		}

		_OutgoingBuffer.put((byte) nPaddingBytes);
		_OutgoingBuffer.put(_Data);

		if(nPaddingBytes > 0)
		{
			_OutgoingBuffer.put(_OutgoingPadding, 0, nPaddingBytes);
		}

		_OutgoingBuffer.flip();
		byte[] Packet = new byte[nOutputBytes];
		_OutgoingBuffer.get(Packet);
		// The clear call resets the buffer so that the next call writes from position 0 again.
		_OutgoingBuffer.clear();

		return Packet;
	}

	private byte[] decryptBlock(byte[] _Block) throws InternalErrorException
	{
		// The CBC cipher keeps its chaining state between calls
		return mp_DecryptionCipher.update(_Block);
	}

	/**
	 * The input always comes from encodeRaw with encryption on, so it is a whole number of 16-byte
	 * blocks, as NoPadding requires.
	 */
	private byte[] encryptBlocks(byte[] _Blocks) throws InternalErrorException
	{
		return mp_EncryptionCipher.update(_Blocks);
	}

	/**
	 * These fields hold the decoder's progress between feed calls: how far the current block is
	 * filled, the parsed header and the payload being assembled.
	 */
	private EIncomingState	mp_IncomingState;
	private int				mp_IncomingReadPos;

	private byte[]			mp_IncomingBlock;

	private int				mp_IncomingPacketSize;
	private int				mp_IncomingPacketEncryption;
	private int				mp_IncomingPacketPaddingBytes;
	private int				mp_IncomingPacketPayloadSize;

	private byte[]			mp_IncomingPacketBuffer;
	private int				mp_IncomingPacketBufferPos;

	/**
	 * Reused by encode for every outgoing frame; mp_OutgoingPadding supplies the padding bytes.
	 */
	private ByteBuffer		mp_OutgoingBuffer;
	private byte[]			mp_OutgoingPadding;

	private Cipher			mp_EncryptionCipher;
	private Cipher			mp_DecryptionCipher;

	private byte[]			mp_CryptoKey;
}

/*
 * Checked exception thrown when the AES/CBC ciphers cannot be created or initialised.
 */
package se.renrevik.net;

public final class CryptoSetupException extends Exception
{
	private static final long serialVersionUID = -4720597583610447836L;

	CryptoSetupException(String _Msg)
	{
		super(_Msg);
	}
}

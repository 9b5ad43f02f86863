/*
 * Checked exception for a malformed packet header found while decoding the incoming stream.
 */
package se.renrevik.net;

public final class InternalErrorException extends Exception
{
	private static final long serialVersionUID = 3101981961335177117L;

	InternalErrorException(String _Msg)
	{
		super(_Msg);
	}
}

// Stand-in for the Renrevik server (not the real one), written from the plugin's side of the wire: RenrevikServiceImpl (method=login, createThreadStackDump, RenrevikConnection) and SecurePacketWrapper.
package se.renrevik.stubs.server;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

import se.renrevik.integrations.jira.plugins.RenrevikServiceImpl.RenrevikMessage;
import se.renrevik.net.InternalErrorException;
import se.renrevik.net.SecurePacketWrapper;

/**
 * Plays the Renrevik server against the plugin's servlet: listens on 127.0.0.1, calls {@code method=login}, takes the
 * plugin's connection, answers its {@code connect}, then sends calls and collects their answers. Messages the plugin
 * sends unasked (messageID 0) land in {@link #unasked}.
 */
public class RenrevikServerStub implements AutoCloseable
{
	/** Messages nobody asked for (messageID 0: jiraEvents, configChanged, exceptionEncountered, test, ...), in arrival order. */
	public final BlockingQueue<RenrevikMessage> unasked = new LinkedBlockingQueue<>();
	/** param7 of the login. */
	public String listenerGUID = "{5E4B1C2A-7D3F-4E6A-9B8C-0D1E2F3A4B5C}";
	/** param8 of the login; null means "127.0.0.1:port". */
	public String addressUsed;
	public long callTimeoutMillis = 600_000;

	private static final AtomicLong msc_NextConnectionID = new AtomicLong(1000 + new SecureRandom().nextInt(1000000));
	private static final HttpClient msc_Http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
			.followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofSeconds(10)).build();

	private final String servletUrl, user, password, groups, keyHex, pluginVersion;
	private final long connectionID;
	private final boolean temporary;
	private final byte[] key;
	private final SecurePacketWrapper writer;
	private final AtomicLong nextMessageID = new AtomicLong(2); // the plugin's own connect uses 1
	private final AtomicLong unaskedCount = new AtomicLong();
	private final Map<Long, Pending> pending = new ConcurrentHashMap<>();
	private ServerSocket listener;
	private Thread readerThread;
	private volatile Socket socket;
	private volatile OutputStream socketOut;
	private volatile boolean connected, closed;

	private static final class Pending
	{
		volatile RenrevikMessage answer;
		final CountDownLatch done = new CountDownLatch(1);
	}

	/**
	 * @param keyHex AES key in hex (16, 24 or 32 bytes); null for a random 16-byte key
	 * @param pluginVersion null for {@link #defaultPluginVersion()}
	 */
	public RenrevikServerStub(String servletUrl, String user, String password, String groups, String keyHex, long connectionID,
			boolean temporary, String pluginVersion) throws IOException
	{
		if(keyHex == null)
		{
			byte[] random = new byte[16];
			new SecureRandom().nextBytes(random);
			keyHex = HexFormat.of().formatHex(random);
		}
		this.key = HexFormat.of().parseHex(keyHex);
		if(key.length != 16 && key.length != 24 && key.length != 32)
			throw new IllegalArgumentException("AES key must be 16, 24 or 32 bytes, got " + key.length);
		this.servletUrl = servletUrl;
		this.user = user;
		this.password = password;
		this.groups = groups == null ? "" : groups;
		this.keyHex = keyHex;
		this.connectionID = connectionID;
		this.temporary = temporary;
		this.pluginVersion = pluginVersion != null ? pluginVersion : defaultPluginVersion();
		this.writer = wrapper(key);
	}

	/** A random key, a fresh connection id, not temporary, the plugin's own version. */
	public RenrevikServerStub(String servletUrl, String user, String password, String groups) throws IOException
	{
		this(servletUrl, user, password, groups, null, msc_NextConnectionID.getAndIncrement(), false, null);
	}

	/** The {@code <version>} inside {@code <plugin-info>} of the atlassian-plugin.xml on the class path ("Unknown" if none). */
	public static String defaultPluginVersion()
	{
		try(InputStream in = RenrevikServerStub.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml"))
		{
			if(in != null)
			{
				Matcher m = Pattern.compile("<plugin-info>.*?<version>\\s*(.*?)\\s*</version>", Pattern.DOTALL)
						.matcher(new String(in.readAllBytes(), UTF_8));
				if(m.find())
					return m.group(1);
			}
		}
		catch(IOException e)
		{
		}
		return "Unknown";
	}

	/** Logs in through the servlet and returns its reply body (";connected" on success). The servlet answers after the handshake. */
	public String login() throws IOException, InterruptedException
	{
		if(listener != null)
			throw new IllegalStateException("login() was already called");
		listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = listener.getLocalPort();
		readerThread = new Thread(this::acceptAndRead, "Renrevik server stub " + connectionID);
		readerThread.setDaemon(true);
		readerThread.start();
		try
		{
			return get(servletUrl, "method", "login", "param1", "127.0.0.1", "param2", Integer.toString(port), "param3", user,
					"param4", password, "param5", groups, "param6", Long.toString(connectionID), "param7", listenerGUID,
					"param8", addressUsed != null ? addressUsed : "127.0.0.1:" + port, "param9", temporary ? "1" : "0",
					"param10", pluginVersion, "param11", keyHex);
		}
		finally
		{
			closeQuietly(listener); // one connection per login
		}
	}

	/** The servlet's {@code method=createThreadStackDump} reply: every thread's stack, or the login error. */
	public static String stackDump(String servletUrl, String user, String password, String groups) throws IOException, InterruptedException
	{
		return get(servletUrl, "method", "createThreadStackDump", "param3", user, "param4", password, "param5", groups == null ? "" : groups);
	}

	public boolean isConnected()
	{
		return connected;
	}

	/** How many messages were put in {@link #unasked} so far. */
	public long unaskedCount()
	{
		return unaskedCount.get();
	}

	/** Sends a call with a fresh message id; returns the answer once its localQueueArrived came. */
	public RenrevikMessage call(RenrevikMessage message) throws IOException, InterruptedException, TimeoutException
	{
		if(!connected)
			throw new IllegalStateException("not connected");
		long id = nextMessageID.getAndIncrement();
		Pending p = new Pending();
		pending.put(id, p);
		send(id, message);
		if(!p.done.await(callTimeoutMillis, TimeUnit.MILLISECONDS))
		{
			pending.remove(id);
			throw new TimeoutException("no answer to " + message.m_Value + " (message " + id + ") in " + callTimeoutMillis + " ms");
		}
		if(p.answer == null)
			throw new IOException("connection closed before the answer to " + message.m_Value);
		return p.answer;
	}

	/** {@code call("getIssue", "issueKey=A-1", "issue.summary=Two words")}: each parameter is {@code path=value}, dots nest. */
	public RenrevikMessage call(String function, String... params) throws IOException, InterruptedException, TimeoutException
	{
		return call(message(function, Arrays.asList(params)));
	}

	/** Each key is a dotted path, as for {@link #call(String, String...)}. */
	public RenrevikMessage call(String function, Map<String, String> params) throws IOException, InterruptedException, TimeoutException
	{
		RenrevikMessage root = new RenrevikMessage(function);
		for(Map.Entry<String, String> e : params.entrySet())
			set(root, e.getKey(), e.getValue());
		return call(root);
	}

	/** Sends {@code disconnect} (the plugin then closes the socket) and closes everything. */
	@Override
	public void close()
	{
		if(closed)
			return;
		closed = true;
		if(connected)
		{
			try
			{
				send(0, new RenrevikMessage("disconnect"));
				readerThread.join(5000);
			}
			catch(IOException e)
			{
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		closeQuietly(listener);
		closeQuietly(socket);
	}

	/** A tree whose value is the function and whose children come from {@code path=value} words. */
	public static RenrevikMessage message(String function, List<String> params)
	{
		RenrevikMessage root = new RenrevikMessage(function);
		for(String p : params)
		{
			int eq = p.indexOf('=');
			if(eq <= 0)
				throw new IllegalArgumentException("expected path=value, got: " + p);
			set(root, p.substring(0, eq), p.substring(eq + 1));
		}
		return root;
	}

	/** Sets the node at a dotted path (creating the nodes on the way with empty values) and returns it. */
	public static RenrevikMessage set(RenrevikMessage root, String path, String value)
	{
		RenrevikMessage node = root;
		for(String key : path.split("\\.", -1))
			node = node.m_Children.computeIfAbsent(key, k -> new RenrevikMessage(""));
		node.m_Value = value;
		return node;
	}

	/** Splits a line into words at white space; "..." groups (also inside a word: a="b c"), with \" \\ \n \t escapes. */
	public static List<String> words(String line)
	{
		List<String> ret = new ArrayList<>();
		StringBuilder w = null;
		boolean quoted = false;
		for(int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if(quoted)
			{
				if(c == '"')
					quoted = false;
				else if(c == '\\' && i + 1 < line.length())
				{
					char n = line.charAt(++i);
					w.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
				}
				else
					w.append(c);
			}
			else if(Character.isWhitespace(c))
			{
				if(w != null)
					ret.add(w.toString());
				w = null;
			}
			else
			{
				if(w == null)
					w = new StringBuilder();
				if(c == '"')
					quoted = true;
				else
					w.append(c);
			}
		}
		if(quoted)
			throw new IllegalArgumentException("unterminated quote in: " + line);
		if(w != null)
			ret.add(w.toString());
		return ret;
	}

	// The wire

	private static SecurePacketWrapper wrapper(byte[] key) throws IOException
	{
		try
		{
			return new SecurePacketWrapper(key);
		}
		catch(Exception e)
		{
			throw new IOException("crypto setup: " + e.getMessage(), e);
		}
	}

	private static String get(String url, String... kv) throws IOException, InterruptedException
	{
		StringBuilder u = new StringBuilder(url);
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		for(int i = 0; i < kv.length; i += 2, sep = '&')
			u.append(sep).append(URLEncoder.encode(kv[i], UTF_8)).append('=').append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], UTF_8));
		HttpRequest request = HttpRequest.newBuilder(URI.create(u.toString())).timeout(Duration.ofMinutes(15)).GET().build();
		HttpResponse<String> response = msc_Http.send(request, HttpResponse.BodyHandlers.ofString(UTF_8));
		if(response.statusCode() >= 400)
			throw new IOException("HTTP " + response.statusCode() + " from " + url + ": " + response.body());
		return response.body().stripTrailing();
	}

	/** Runs on its own thread: takes the plugin's connection, checks the unencrypted first packet, then reads packets. */
	private void acceptAndRead()
	{
		try
		{
			try
			{
				socket = listener.accept();
			}
			catch(IOException e)
			{
				return; // the listener was closed: the plugin did not connect
			}
			socket.setTcpNoDelay(true);
			InputStream in = socket.getInputStream();
			// SecurePacketWrapper.encodeRaw(..., false, ...): int size 8, byte 0 (not encrypted), byte 0 (padding), long connection id
			ByteBuffer first = ByteBuffer.wrap(in.readNBytes(14)).order(ByteOrder.LITTLE_ENDIAN);
			if(first.limit() != 14 || first.getInt() != 8 || first.get() != 0 || first.get() != 0 || first.getLong() != connectionID)
			{
				System.err.println("Renrevik server stub: the first packet does not hold connection id " + connectionID);
				return;
			}
			socketOut = socket.getOutputStream();
			SecurePacketWrapper reader = wrapper(key);
			byte[] chunk = new byte[1 << 16];
			for(int n; (n = in.read(chunk)) >= 0;)
			{
				ByteBuffer buf = ByteBuffer.wrap(chunk, 0, n);
				while(buf.remaining() > 0)
				{
					if(reader.feed(buf, buf.remaining()).m_bPacketAvailable)
						received(reader.consume());
				}
			}
			if(!closed)
				System.err.println("Renrevik server stub: the plugin closed the connection");
		}
		catch(Exception e)
		{
			if(!closed)
				System.err.println("Renrevik server stub: connection lost: " + e);
		}
		finally
		{
			connected = false;
			closeQuietly(socket);
			for(Pending p : pending.values())
				p.done.countDown();
		}
	}

	/** A decrypted packet from the plugin: int queue, long messageID, the tree. */
	private void received(byte[] packet) throws IOException
	{
		ByteBuffer b = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
		b.getInt(); // the plugin's processing queue
		long id = b.getLong();
		RenrevikMessage m = decode(b);
		if(!connected && "connect".equals(m.m_Value))
		{
			connected = true;
			send(id, new RenrevikMessage("connect"));
			return;
		}
		Pending p = id != 0 ? pending.get(id) : null;
		if(p != null)
		{
			if("localQueueArrived".equals(m.m_Value))
			{
				pending.remove(id);
				p.done.countDown();
				return;
			}
			if(p.answer == null)
			{
				p.answer = m;
				return;
			}
		}
		unaskedCount.incrementAndGet();
		unasked.add(m);
	}

	/** Packet to the plugin: long messageID, the tree; encrypted. */
	private synchronized void send(long id, RenrevikMessage m) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		writeLE(b, id, 8);
		encode(b, m);
		try
		{
			socketOut.write(writer.encode(b.toByteArray(), true));
			socketOut.flush();
		}
		catch(InternalErrorException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	private static RenrevikMessage decode(ByteBuffer b)
	{
		RenrevikMessage m = new RenrevikMessage(readString(b));
		for(int n = b.getInt(); n > 0; n--)
		{
			String key = readString(b);
			m.m_Children.put(key, decode(b));
		}
		return m;
	}

	private static String readString(ByteBuffer b)
	{
		byte[] bytes = new byte[b.getInt()];
		b.get(bytes);
		return new String(bytes, UTF_8);
	}

	private static void encode(ByteArrayOutputStream b, RenrevikMessage m)
	{
		writeString(b, m.m_Value);
		writeLE(b, m.m_Children.size(), 4);
		for(Map.Entry<String, RenrevikMessage> child : m.m_Children.entrySet())
		{
			writeString(b, child.getKey());
			encode(b, child.getValue());
		}
	}

	private static void writeString(ByteArrayOutputStream b, String s)
	{
		byte[] bytes = (s == null ? "" : s).getBytes(UTF_8);
		writeLE(b, bytes.length, 4);
		b.writeBytes(bytes);
	}

	private static void writeLE(ByteArrayOutputStream b, long v, int nBytes)
	{
		for(int i = 0; i < nBytes; i++)
			b.write((int)(v >>> (8 * i)));
	}

	private static void closeQuietly(Closeable c)
	{
		try
		{
			if(c != null)
				c.close();
		}
		catch(IOException e)
		{
		}
	}

	// The command line

	private static final PrintStream OUT = new PrintStream(new BufferedOutputStream(new FileOutputStream(FileDescriptor.out), 1 << 16), false, UTF_8);
	private static final AtomicLong msc_Printed = new AtomicLong();

	private static final String USAGE = String.join("\n",
			"usage: RenrevikServerStub --url SERVLET_URL --user U --password P [--groups \"G1;G2\"] [--key HEX] [--id N] [--temp]",
			"                          [--version V] [--guid GUID] [--address HOST:PORT] [--timeout SECONDS] [CALL...]",
			"       RenrevikServerStub --stackdump --url SERVLET_URL --user U --password P [--groups G]",
			"Logs in, prints the servlet's reply, then runs CALL (the remaining words) or one command per line of standard input:",
			"  <function> path=value ...   a call; dotted paths nest (issue.summary=\"Two words\", values.0.renrevikID=7, path= is empty)",
			"  wait N                      listen N seconds",
			"  quit                        (or end of input) send disconnect and end",
			"Answers and unasked messages (printed as 'unasked <tree>') go to standard output.");

	public static void main(String[] args) throws Exception
	{
		String url = null, user = null, password = null, groups = "", key = null, version = null, guid = null, address = null;
		long id = msc_NextConnectionID.getAndIncrement();
		double timeout = -1;
		boolean temp = false, dump = false;
		int i = 0;
		for(; i < args.length && args[i].startsWith("--"); i++)
		{
			String a = args[i];
			if(a.equals("--"))
			{
				i++;
				break;
			}
			switch(a)
			{
				case "--temp" -> temp = true;
				case "--stackdump" -> dump = true;
				case "--help" -> fail(USAGE, 0);
				default ->
				{
					if(i + 1 >= args.length)
						fail("missing value for " + a + "\n" + USAGE, 2);
					String v = args[++i];
					switch(a)
					{
						case "--url" -> url = v;
						case "--user" -> user = v;
						case "--password" -> password = v;
						case "--groups" -> groups = v;
						case "--key" -> key = v;
						case "--id" -> id = Long.parseLong(v);
						case "--version" -> version = v;
						case "--guid" -> guid = v;
						case "--address" -> address = v;
						case "--timeout" -> timeout = Double.parseDouble(v);
						default -> fail("unknown option " + a + "\n" + USAGE, 2);
					}
				}
			}
		}
		if(url == null || user == null || password == null)
			fail("--url, --user and --password are needed\n" + USAGE, 2);
		if(dump)
		{
			OUT.println(stackDump(url, user, password, groups));
			OUT.flush();
			return;
		}

		RenrevikServerStub stub = new RenrevikServerStub(url, user, password, groups, key, id, temp, version);
		if(guid != null)
			stub.listenerGUID = guid;
		stub.addressUsed = address;
		if(timeout > 0)
			stub.callTimeoutMillis = (long)(timeout * 1000);
		OUT.println(stub.login());
		OUT.flush();
		if(!stub.isConnected())
			fail("not connected", 1);

		Thread printer = new Thread(() ->
		{
			try
			{
				while(true)
				{
					RenrevikMessage m = stub.unasked.take();
					synchronized(OUT)
					{
						OUT.print("unasked ");
						OUT.print(m);
						if(stub.unasked.isEmpty())
							OUT.flush();
					}
					msc_Printed.incrementAndGet();
				}
			}
			catch(InterruptedException e)
			{
			}
		}, "Renrevik server stub printer");
		printer.setDaemon(true);
		printer.start();
		try
		{
			if(i < args.length)
				command(stub, Arrays.asList(args).subList(i, args.length));
			else
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
				for(String line; stub.isConnected() && (line = in.readLine()) != null;)
				{
					List<String> words;
					try
					{
						words = words(line);
					}
					catch(IllegalArgumentException e)
					{
						System.err.println("error: " + e.getMessage());
						continue;
					}
					if(!words.isEmpty() && !words.get(0).startsWith("#") && !command(stub, words))
						break;
				}
			}
		}
		finally
		{
			stub.close();
			awaitPrinted(stub);
			synchronized(OUT)
			{
				OUT.flush();
			}
		}
	}

	/** Runs one command; false for quit. */
	private static boolean command(RenrevikServerStub stub, List<String> words) throws InterruptedException
	{
		try
		{
			switch(words.get(0))
			{
				case "quit":
					return false;
				case "wait":
					Thread.sleep((long)(Double.parseDouble(words.size() > 1 ? words.get(1) : "1") * 1000));
					awaitPrinted(stub);
					return true;
				default:
					RenrevikMessage answer = stub.call(message(words.get(0), words.subList(1, words.size())));
					awaitPrinted(stub); // what came before the answer's localQueueArrived is printed first
					synchronized(OUT)
					{
						OUT.print(answer);
						OUT.flush();
					}
					return true;
			}
		}
		catch(IOException | TimeoutException | RuntimeException e)
		{
			synchronized(OUT)
			{
				OUT.flush();
			}
			System.err.println("error: " + e.getMessage());
			return stub.isConnected();
		}
	}

	private static void awaitPrinted(RenrevikServerStub stub) throws InterruptedException
	{
		while(msc_Printed.get() < stub.unaskedCount())
			Thread.sleep(1);
	}

	private static void fail(String message, int exitCode)
	{
		OUT.flush();
		(exitCode == 0 ? System.out : System.err).println(message);
		System.exit(exitCode);
	}
}

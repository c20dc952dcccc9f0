/*
 * Stand-in for the photo service's server, for running and testing the app here.
 * HTTPS on 127.0.0.1:443 (api.localhost): /xmlrpc.php (the evletro.* methods, wire format by Apache
 * XML-RPC), /file.php (stored files and previews), /upload.php (raw PUT uploads); HTTP on
 * 127.0.0.1:80: /avatar/<space>.jpg. Key pair: PKCS12 file from -Dstub.keystore (password changeit).
 * Seed: -Dstub.seed, default stubs/server/seed.txt. State lives in memory, file bytes in a temp folder.
 * Run alone: java -Dstub.keystore=... -cp <classes and xmlrpc jars> standin.StandInServer
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import standin.State.FileItem;
import standin.State.Session;
import standin.State.Upload;

public class StandInServer {

	/** Longest side of each preview type. */
	private static final Map<String, Integer> PREVIEWS = Map.of("small", 160, "degraded", 320, "medium", 800, "large", 1280);
	private static final Pattern AVATAR = Pattern.compile("^/+avatar/([A-Za-z0-9_-]+)\\.jpg$");

	private static StandInServer instance;

	private final Path seed;
	private final Path base;
	private volatile State state;
	private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
	};

	private StandInServer(Path seed, Path base) throws IOException {
		this.seed = seed;
		this.base = base;
		this.state = State.load(seed, base);
		Methods methods = new Methods(this);
		rpc.setHandlerMapping(name -> request -> methods.call(name, request.getParameterCount() > 0 ? request.getParameter(0) : null));
		rpc.setErrorLogger(new XmlRpcErrorLogger() {
			@Override
			public void log(String message, Throwable t) {
				if (!(t instanceof XmlRpcException))
					t.printStackTrace();
			}
		});
	}

	/** Starts the server once per JVM from the seed and returns the running instance. */
	public static synchronized StandInServer start() {
		if (instance != null)
			return instance;
		try {
			Path seed = Paths.get(System.getProperty("stub.seed", "stubs/server/seed.txt"));
			Path base = Files.createTempDirectory("standin");
			Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(base)));
			StandInServer server = new StandInServer(seed, base);
			server.listen();
			instance = server;
			return instance;
		} catch (Exception e) {
			throw new IllegalStateException("stand-in service did not start: " + e, e);
		}
	}

	/** The running instance, or null. */
	public static synchronized StandInServer get() {
		return instance;
	}

	/** Everything the server holds; read it under synchronized (server) while requests may run. */
	public State state() {
		return state;
	}

	/** Goes back to the seed: all sessions, tokens, uploads and changes are dropped. */
	public synchronized void reset() {
		Path old = state.dir;
		try {
			state = State.load(seed, base);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		delete(old);
	}

	/** The link parameter that evletro.utils.decryptParams opens into these guest credentials. */
	public static String encryptParams(String login, String spacename, String passwd) {
		return State.encryptParams(login, spacename, passwd);
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Stand-in service running: https://api.localhost/ on 127.0.0.1:443, http://localhost/ on 127.0.0.1:80");
		Object forever = new Object();
		synchronized (forever) {
			forever.wait();
		}
	}

	private void listen() throws Exception {
		char[] password = "changeit".toCharArray();
		String keystore = System.getProperty("stub.keystore");
		if (keystore == null)
			throw new IllegalStateException("set -Dstub.keystore to the PKCS12 key pair");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
			ks.load(in, password);
		}
		// The JDK's own TLS, whatever other provider the host JVM puts first.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);

		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in service");
			t.setDaemon(true);
			return t;
		});
		// -Dstub.address picks another loopback address (with a hosts file to match), so that two
		// builds can run at once on one machine.
		InetAddress loopback = InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1"));
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/xmlrpc.php", this::xmlrpc);
		https.createContext("/file.php", this::file);
		https.createContext("/upload.php", this::upload);
		https.setExecutor(pool);
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		http.createContext("/", this::avatar);
		http.setExecutor(pool);
		https.start();
		http.start();
	}

	// ---- /xmlrpc.php ----

	private void xmlrpc(HttpExchange ex) throws IOException {
		try (ex) {
			if (!ex.getRequestMethod().equals("POST")) {
				send(ex, 405, "text/plain", new byte[0]);
				return;
			}
			XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
			config.setEncoding("UTF-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			rpc.execute(config, new ServerStreamConnection() {
				public InputStream newInputStream() {
					return ex.getRequestBody();
				}

				public OutputStream newOutputStream() {
					return out;
				}

				public void close() {
				}
			});
			send(ex, 200, "text/xml", out.toByteArray());
		} catch (XmlRpcException e) {
			throw new IOException(e);
		}
	}

	// ---- /file.php ----

	private void file(HttpExchange ex) throws IOException {
		try (ex) {
			Map<String, String> q = query(ex);
			String type = q.getOrDefault("type", "original");
			FileItem f;
			synchronized (this) {
				Session s = state.sessions.get(q.get("sessionid"));
				if (!state.apiKey.equals(q.get("apikey")) || s == null) {
					send(ex, 403, "text/plain", new byte[0]);
					return;
				}
				f = state.files.get(q.get("fileid"));
				if (f == null || !state.canRead(s, state.albums.get(f.albumId))) {
					send(ex, 404, "text/plain", new byte[0]);
					return;
				}
			}
			Integer max = PREVIEWS.get(type);
			if (max != null)
				send(ex, 200, "image/jpeg", scaled(Files.readAllBytes(f.kind.equals("video") ? f.still : f.data), max));
			else if (type.equals("original") || f.kind.equals("video"))
				send(ex, 200, f.mime, Files.readAllBytes(f.data));
			else
				send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** The image scaled down to fit max pixels, or the same bytes where it already fits. */
	static byte[] scaled(byte[] bytes, int max) throws IOException {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
		if (img == null || Math.max(img.getWidth(), img.getHeight()) <= max)
			return bytes;
		double k = max / (double) Math.max(img.getWidth(), img.getHeight());
		int w = Math.max(1, (int) Math.round(img.getWidth() * k)), h = Math.max(1, (int) Math.round(img.getHeight() * k));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return State.jpeg(out);
	}

	// ---- /upload.php ----

	private void upload(HttpExchange ex) throws IOException {
		try (ex) {
			if (!ex.getRequestMethod().equals("PUT")) {
				send(ex, 405, "text/plain", new byte[0]);
				return;
			}
			Map<String, String> q = query(ex);
			Session s;
			State st;
			synchronized (this) {
				st = state;
				s = st.sessions.get(q.get("sessionid"));
			}
			if (!st.apiKey.equals(q.get("apikey"))) {
				answer(ex, "<error>101</error>");
				return;
			}
			if (s == null) {
				answer(ex, "<error>205</error>");
				return;
			}
			Upload u = new Upload();
			u.id = State.randomId();
			u.space = s.space;
			u.filename = q.getOrDefault("filename", u.id);
			u.data = st.dir.resolve("upload-" + u.id);
			try (InputStream in = ex.getRequestBody()) {
				u.size = Files.copy(in, u.data);
			}
			if (!sniff(u)) {
				Files.delete(u.data);
				answer(ex, "<error>408003</error>");
				return;
			}
			synchronized (this) {
				long pending = 0;
				for (Upload other : st.uploads.values())
					if (other.space.equals(u.space))
						pending += other.size;
				if (st.usedSpace(u.space) + pending + u.size > st.owner(u.space).quota) {
					Files.delete(u.data);
					answer(ex, "<error>408002</error>");
					return;
				}
				st.uploads.put(u.id, u);
			}
			answer(ex, "<uploadid>" + u.id + "</uploadid>");
		}
	}

	/** Tells an image (any format ImageIO reads) or an MP4/3GP/QuickTime video; false for anything else. */
	private static boolean sniff(Upload u) throws IOException {
		if (u.size == 0)
			return false;
		try (ImageInputStream in = ImageIO.createImageInputStream(u.data.toFile())) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (readers.hasNext()) {
				ImageReader r = readers.next();
				r.setInput(in);
				u.width = r.getWidth(0);
				u.height = r.getHeight(0);
				u.kind = "image";
				u.mime = r.getOriginatingProvider().getMIMETypes()[0];
				return true;
			}
		} catch (IOException e) {
			return false;
		}
		byte[] head = new byte[12];
		try (InputStream in = Files.newInputStream(u.data)) {
			in.readNBytes(head, 0, head.length);
		}
		String box = new String(head, 4, 8, StandardCharsets.ISO_8859_1);
		if (!box.startsWith("ftyp"))
			return false;
		u.kind = "video";
		u.mime = box.startsWith("ftyp3g") ? "video/3gpp" : box.equals("ftypqt  ") ? "video/quicktime" : "video/mp4";
		return true;
	}

	/** upload.php always answers 200 with one line, which the app reads. */
	private static void answer(HttpExchange ex, String line) throws IOException {
		send(ex, 200, "text/plain", (line + "\n").getBytes(StandardCharsets.UTF_8));
	}

	// ---- /avatar/<space>.jpg ----

	private final Map<String, byte[]> avatars = new HashMap<String, byte[]>();

	private void avatar(HttpExchange ex) throws IOException {
		try (ex) {
			Matcher m = AVATAR.matcher(ex.getRequestURI().toString());
			byte[] body = null;
			synchronized (this) {
				if (m.matches() && state.owner(m.group(1)) != null) {
					body = avatars.get(m.group(1));
					if (body == null) {
						body = State.jpeg(State.picture(96, 96, new Color(m.group(1).hashCode() & 0xffffff)));
						avatars.put(m.group(1), body);
					}
				}
			}
			if (body == null)
				send(ex, 404, "text/plain", new byte[0]);
			else
				send(ex, 200, "image/jpeg", body);
		}
	}

	// ---- plumbing ----

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
	}

	private static void delete(Path dir) {
		try (Stream<Path> paths = Files.walk(dir)) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			// already gone
		}
	}
}

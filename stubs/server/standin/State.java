/*
 * Stand-in for the photo service's server, for running and testing the app here.
 * Its in-memory state (accounts and their spaces, sessions, tokens, folders, albums, files, contacts,
 * album grants, networks, uploads, invitations, exchange data), read from the seed file.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public class State {

	public static class Account {
		public String email, password, firstname, lastname, space;
		public long quota;
		public int videoStreaming, onlineStore;
		public boolean disabled;
		/** Contacts in other spaces through which this account reaches them (its network). */
		public final List<String> network = new ArrayList<String>();
	}

	public static class Folder {
		public String id, space, parentId, label;
	}

	public static class Album {
		public String id, space, folderId, label, orderby;
		public int isPublic, allowUpload, allowDownload, allowPrint;
		/** Listing order inside a folder (new albums come first). */
		public long rank;
		public final List<String> fileIds = new ArrayList<String>();
		/** Contacts allowed to see this album. */
		public final Set<String> allowed = new LinkedHashSet<String>();
	}

	public static class FileItem {
		public String id, albumId, filename, kind, mime, legend;
		public long size;
		public int rotation, width, height, duration;
		public double dateShooting, dateCreation;
		/** The stored bytes, and for a video a still image of it. */
		public Path data, still;
	}

	public static class Contact {
		public String id, space, email, firstname, lastname, login, password;

		/** 0 normal (e-mail only), 1 advanced (e-mail and login), 2 login only. */
		public int type() {
			if (login.isEmpty())
				return 0;
			return email.isEmpty() ? 2 : 1;
		}
	}

	public static class Session {
		public String id, space, account, contactId;
		public int type;
	}

	public static class Upload {
		public String id, space, filename, kind, mime;
		public long size;
		public int width, height;
		public Path data;
	}

	public static class Invite {
		public String contactId, space, email, param;
	}

	public String apiKey;
	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	public final Map<String, Folder> folders = new LinkedHashMap<String, Folder>();
	public final Map<String, Album> albums = new LinkedHashMap<String, Album>();
	public final Map<String, FileItem> files = new LinkedHashMap<String, FileItem>();
	public final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
	public final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	/** token → account e-mail */
	public final Map<String, String> tokens = new LinkedHashMap<String, String>();
	public final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
	public final Map<String, List<String>> exchanges = new LinkedHashMap<String, List<String>>();
	public final List<Invite> invites = new ArrayList<Invite>();

	// Ids are never reused in one JVM, so a reset never gives old cached ids new bytes.
	private static final AtomicLong NEXT_ID = new AtomicLong(1000);
	private static final SecureRandom RANDOM = new SecureRandom();
	// Bytes of the seed's files, made once per JVM and kept across resets.
	private static final Map<String, Path[]> SEEDED = new HashMap<String, Path[]>();

	/** Where this state keeps uploaded bytes; the seed's bytes lie in base/seed. */
	public final Path dir;

	State(Path base) throws IOException {
		this.dir = Files.createDirectories(base.resolve(newId("uploads")));
	}

	public static String newId(String prefix) {
		return prefix + NEXT_ID.getAndIncrement();
	}

	public static String randomId() {
		byte[] b = new byte[12];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	// ---- lookups ----

	public Account accountByEmail(String email) {
		for (Account a : accounts.values())
			if (a.email.equalsIgnoreCase(email))
				return a;
		return null;
	}

	public Account owner(String space) {
		for (Account a : accounts.values())
			if (a.space.equals(space))
				return a;
		return null;
	}

	public long usedSpace(String space) {
		long used = 0;
		for (FileItem f : files.values())
			if (albums.get(f.albumId).space.equals(space))
				used += f.size;
		return used;
	}

	/** Whether the contact sees the album: a public one or one granted to it. */
	public boolean seenBy(Album album, Contact c) {
		return c != null && album.space.equals(c.space) && (album.isPublic == 1 || album.allowed.contains(c.id));
	}

	/** Whether a session may read an album: its own space (guests see what their contact sees) or through its account's network. */
	public boolean canRead(Session s, Album album) {
		if (album.space.equals(s.space) && (s.type == 0 || seenBy(album, contacts.get(s.contactId))))
			return true;
		Account a = s.account == null ? null : accounts.get(s.account);
		if (a != null)
			for (String cid : a.network)
				if (seenBy(album, contacts.get(cid)))
					return true;
		return false;
	}

	// ---- link parameters: the server's own reversible encoding ----

	private static byte[] linkKey() {
		try {
			return MessageDigest.getInstance("SHA-256").digest("stand-in link key".getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encryptParams(String login, String spacename, String passwd) {
		byte[] plain = (login + "\0" + spacename + "\0" + passwd).getBytes(StandardCharsets.UTF_8);
		CRC32 crc = new CRC32();
		crc.update(plain);
		byte[] out = new byte[plain.length + 2];
		out[0] = (byte) crc.getValue();
		out[1] = (byte) (crc.getValue() >> 8);
		byte[] key = linkKey();
		for (int i = 0; i < plain.length; i++)
			out[i + 2] = (byte) (plain[i] ^ key[i % key.length]);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
	}

	/** login, spacename, passwd; null if the text was not made by encryptParams. */
	public static String[] decryptParams(String text) {
		try {
			byte[] in = Base64.getUrlDecoder().decode(text.trim());
			byte[] key = linkKey();
			byte[] plain = new byte[in.length - 2];
			for (int i = 0; i < plain.length; i++)
				plain[i] = (byte) (in[i + 2] ^ key[i % key.length]);
			CRC32 crc = new CRC32();
			crc.update(plain);
			String[] parts = new String(plain, StandardCharsets.UTF_8).split("\0", -1);
			if (in[0] != (byte) crc.getValue() || in[1] != (byte) (crc.getValue() >> 8) || parts.length != 3)
				return null;
			return parts;
		} catch (RuntimeException e) {
			return null;
		}
	}

	// ---- seed ----

	/** Reads the seed: one record a line, fields split by '|', '-' for none, '#' starts a comment. */
	static State load(Path seed, Path base) throws IOException {
		State st = new State(base);
		long rank = 0;
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++)
				f[i] = f[i].trim().equals("-") ? null : f[i].trim();
			switch (f[0]) {
			case "apikey":
				st.apiKey = f[1];
				break;
			case "account": {
				Account a = new Account();
				a.email = f[1]; a.password = f[2]; a.firstname = f[3]; a.lastname = f[4]; a.space = f[5];
				a.quota = Long.parseLong(f[6]) * 1024 * 1024;
				a.videoStreaming = Integer.parseInt(f[7]);
				a.onlineStore = Integer.parseInt(f[8]);
				a.disabled = f[9].equals("1");
				st.accounts.put(a.email, a);
				break;
			}
			case "folder": {
				Folder d = new Folder();
				d.space = f[1]; d.id = f[2]; d.parentId = f[3]; d.label = f[4];
				st.folders.put(d.id, d);
				break;
			}
			case "album": {
				Album al = new Album();
				al.space = f[1]; al.id = f[2]; al.folderId = f[3]; al.label = f[4];
				al.isPublic = Integer.parseInt(f[5]);
				al.allowUpload = Integer.parseInt(f[6]);
				al.allowDownload = Integer.parseInt(f[7]);
				al.allowPrint = Integer.parseInt(f[8]);
				al.orderby = f[9];
				al.rank = rank++;
				st.albums.put(al.id, al);
				break;
			}
			case "image":
			case "video": {
				FileItem fi = new FileItem();
				fi.albumId = f[1]; fi.id = f[2]; fi.filename = f[3];
				String[] wh = f[4].split("x");
				fi.width = Integer.parseInt(wh[0]);
				fi.height = Integer.parseInt(wh[1]);
				Color colour = new Color(Integer.parseInt(f[5], 16));
				fi.dateShooting = LocalDate.parse(f[7]).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
				fi.dateCreation = fi.dateShooting + 86400000d;
				fi.legend = f[8] == null ? "" : f[8];
				Path[] bytes = SEEDED.get(fi.id);
				if (bytes == null) {
					Path seedDir = Files.createDirectories(base.resolve("seed"));
					byte[] still = jpeg(picture(fi.width, fi.height, colour));
					bytes = new Path[] { Files.write(seedDir.resolve(fi.id), f[0].equals("video") ? mp4(Integer.parseInt(f[6])) : still), null };
					if (f[0].equals("video"))
						bytes[1] = Files.write(seedDir.resolve(fi.id + "-still"), still);
					SEEDED.put(fi.id, bytes);
				}
				fi.data = bytes[0];
				fi.still = bytes[1];
				fi.size = Files.size(fi.data);
				if (f[0].equals("video")) {
					fi.kind = "video"; fi.mime = "video/mp4";
					fi.duration = Integer.parseInt(f[6]);
				} else {
					fi.kind = "image"; fi.mime = "image/jpeg";
					fi.rotation = Integer.parseInt(f[6]);
				}
				st.files.put(fi.id, fi);
				st.albums.get(fi.albumId).fileIds.add(fi.id);
				break;
			}
			case "contact": {
				Contact c = new Contact();
				c.space = f[1]; c.id = f[2];
				c.email = orEmpty(f[3]); c.firstname = orEmpty(f[4]); c.lastname = orEmpty(f[5]);
				c.login = orEmpty(f[6]); c.password = orEmpty(f[7]);
				st.contacts.put(c.id, c);
				break;
			}
			case "grant":
				st.albums.get(f[1]).allowed.add(f[2]);
				break;
			case "network":
				st.accounts.get(f[1]).network.add(f[2]);
				break;
			default:
				throw new IOException("seed: unknown record " + f[0]);
			}
		}
		return st;
	}

	static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	/** A plain picture: a background colour with a lighter disc and a dark band, so sizes and shapes show. */
	static BufferedImage picture(int w, int h, Color colour) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, w, h);
		g.setColor(colour.brighter().brighter());
		int d = Math.min(w, h) / 2;
		g.fillOval(w / 2 - d / 2, h / 2 - d / 2, d, d);
		g.setColor(colour.darker().darker());
		g.setStroke(new BasicStroke(Math.max(2, h / 12)));
		g.drawLine(0, h - h / 6, w, h - h / 6);
		g.dispose();
		return img;
	}

	static byte[] jpeg(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** Bytes laid out as an MP4 file (ftyp, free and mdat boxes); the app only stores, lists and streams them. */
	static byte[] mp4(int seconds) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		box(out, "ftyp", "isom\0\0\2\0isomiso2mp41".getBytes(StandardCharsets.ISO_8859_1));
		box(out, "free", new byte[8]);
		byte[] media = new byte[seconds * 2048];
		for (int i = 0; i < media.length; i++)
			media[i] = (byte) (i * 7 + i / 256);
		box(out, "mdat", media);
		return out.toByteArray();
	}

	private static void box(ByteArrayOutputStream out, String type, byte[] body) {
		int size = body.length + 8;
		out.write(size >>> 24); out.write(size >>> 16); out.write(size >>> 8); out.write(size);
		out.writeBytes(type.getBytes(StandardCharsets.ISO_8859_1));
		out.writeBytes(body);
	}
}

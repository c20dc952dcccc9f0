/*
 * Stand-in for the photo service's server, for running and testing the app here.
 * The evletro.* XML-RPC methods the app calls, working on the server's in-memory state.
 * Faults: 101 bad api key, 300 bad credentials or token, 205 unknown session, 403 not allowed
 * for a guest session, 404 unknown object, 439001/439002 network, 420001/420002 contact, 407004 quota.
 */
package standin;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

import standin.State.Account;
import standin.State.Album;
import standin.State.Contact;
import standin.State.FileItem;
import standin.State.Folder;
import standin.State.Invite;
import standin.State.Session;
import standin.State.Upload;

/**
 * Answers each XML-RPC call by name against the server's shared State. call reads the parameter
 * struct and checks the api key, then dispatch picks the method by its full name and answers with
 * structs (HashMaps) or arrays (Object[]). The session helpers turn "sessionid" into a Session and
 * refuse guest sessions where only the owner may act. The lookup helpers keep folders, albums and
 * contacts inside the session's space and turn misses into faults. All of one call runs while
 * holding the server's monitor, and st is reloaded at the start of each call.
 */
class Methods {

	/** Video labels in rising quality, with the picture height each stands for. */
	private static final String[] VIDEO_LABELS = { "240p", "360p", "480p", "720p", "1080p" };
	/**
	 * Read by the same index as VIDEO_LABELS, so both arrays must keep the same length and order.
	 */
	private static final int[] VIDEO_HEIGHTS = { 240, 360, 480, 720, 1080 };

	private final StandInServer server;
	/**
	 * Set at the start of each call, under the server lock; the helpers read it without locking
	 * again, so they are only valid inside call.
	 */
	private State st;

	Methods(StandInServer server) {
		this.server = server;
	}

	@SuppressWarnings("unchecked")
	Object call(String name, Object param) throws XmlRpcException {
		// A parameter that is not a struct becomes an empty map, so str gives null for "apikey"
		// and the key check below answers fault 101.
		Map<String, Object> p = param instanceof Map ? (Map<String, Object>) param : new HashMap<String, Object>();
		// Locking on the server object runs calls one at a time, so the State reads and changes
		// below never interleave.
		synchronized (server) {
			st = server.state();
			if (!st.apiKey.equals(str(p, "apikey")))
				throw fault(101, "Invalid api key");
			try {
				// An I/O failure, such as writing a video still, reaches the client as fault 150.
				return dispatch(name, p);
			} catch (java.io.IOException e) {
				throw fault(150, "Storage error: " + e.getMessage());
			}
		}
	}

	private Object dispatch(String name, Map<String, Object> p) throws XmlRpcException, java.io.IOException {
		switch (name) {
		// ---- sessions ----
		case "evletro.session.init": {
			String login = str(p, "login"), password = str(p, "password"), space = str(p, "spacename");
			if (login == null || password == null)
				throw fault(300, "Authentication failed");
			// With no space name, the login must be an account e-mail; the session opened is the
			// owner's own (type 0) on that account's space.
			if (empty(space)) {
				Account a = st.accountByEmail(login);
				if (a == null || !a.password.equals(password))
					throw fault(300, "Authentication failed");
				// checkEnabled runs before open, so a disabled account gets fault 220 and no
				// session is stored.
				return sessionResult(open(checkEnabled(a).space, 0, a.email, null));
			}
			Account o = st.owner(space);
			if (o == null)
				throw fault(300, "Authentication failed");
			// With a space name, the owner may log in with the e-mail (in any case) or the space
			// name itself.
			if ((login.equalsIgnoreCase(o.email) || login.equals(o.space)) && password.equals(o.password))
				return sessionResult(open(space, 0, checkEnabled(o).email, null));
			// Otherwise a guest contact of that space may log in; a contact with an empty login
			// never matches, and the guest session (type 1) has no account, only the contact id.
			for (Contact c : st.contacts.values())
				if (c.space.equals(space) && !c.login.isEmpty() && c.login.equals(login) && c.password.equals(password))
					return sessionResult(open(space, 1, null, c.id));
			throw fault(300, "Authentication failed");
		}
		case "evletro.session.getToken": {
			Session s = session(p);
			if (s.type != 0 || s.account == null)
				throw fault(300, "Only an account owner gets a token");
			// The token maps to the account e-mail and is not tied to this session: initWithToken
			// opens new owner sessions from it until removeToken deletes it.
			String token = State.randomId();
			st.tokens.put(token, s.account);
			return map("token", token);
		}
		case "evletro.session.initWithToken": {
			String email = st.tokens.get(str(p, "token"));
			if (email == null)
				throw fault(300, "Unknown token");
			Account a = checkEnabled(st.accounts.get(email));
			return sessionResult(open(a.space, 0, a.email, null));
		}
		case "evletro.session.getProperties":
			return sessionResult(session(p));
		case "evletro.session.initContact": {
			// Opens a guest session (type 1) on a space in the caller's network while keeping the
			// caller's e-mail as its account, so that session still answers getNetwork and
			// getNumberSpaceInNetwork for the caller.
			Account a = account(session(p));
			String cid = str(p, "contactid");
			// A missing contactid is never in the network, so it gets this 404 too.
			if (!a.network.contains(cid))
				throw fault(404, "No such space in the network");
			Session s = open(st.contacts.get(cid).space, 1, a.email, cid);
			return map("sessionid", s.id, "sessionType", 1, "spacename", s.space);
		}
		case "evletro.session.removeToken":
			if (st.tokens.remove(str(p, "token")) == null)
				throw fault(300, "Unknown token");
			return map("success", 1);

		// ---- account and network ----
		case "evletro.user.getProperties": {
			Session s = session(p);
			Account owner = st.owner(s.space);
			// Every session sees the owner's feature flags and space name; the personal fields are
			// added only for an owner session.
			Map<String, Object> r = map("video_streaming", owner.videoStreaming, "onlinestore", owner.onlineStore, "spacename", s.space);
			if (s.type == 0)
				r.putAll(map("email", owner.email, "firstname", owner.firstname, "lastname", owner.lastname));
			return r;
		}
		case "evletro.user.getNumberSpaceInNetwork": {
			Session s = session(p);
			// A guest logged in with a contact's login has no account, so its network counts as
			// empty.
			Account a = s.account == null ? null : st.accounts.get(s.account);
			if (a == null)
				return map("numberSpaces", 0);
			return map("numberSpaces", a.network.size(), "email", a.email, "firstname", a.firstname, "lastname", a.lastname);
		}
		case "evletro.user.getNetwork": {
			Session s = session(p);
			List<Object> r = new ArrayList<Object>();
			if (s.account != null)
				for (String cid : st.accounts.get(s.account).network)
					r.add(networkItem(st.contacts.get(cid)));
			return r.toArray();
		}
		case "evletro.user.addSpaceInNetwork": {
			Account a = account(owner(p));
			String space = str(p, "spacename"), login = str(p, "login"), password = str(p, "password");
			Contact guest = null;
			// Here the last matching contact wins. A missing spacename matches no contact, so the
			// fault below comes before space.equals could be reached with null.
			for (Contact c : st.contacts.values())
				if (c.space.equals(space) && !c.login.isEmpty() && c.login.equals(login) && c.password.equals(password))
					guest = c;
			if (guest == null || space.equals(a.space))
				throw fault(439002, "Bad credentials for this space");
			// A space already reached through any of its contacts is refused; the network stores
			// contact ids, and each contact names its space.
			for (String cid : a.network)
				if (st.contacts.get(cid).space.equals(space))
					throw fault(439001, "This space is already in the network");
			a.network.add(guest.id);
			return networkItem(guest);
		}

		// ---- folders and albums ----
		case "evletro.user.getFolderChildren": {
			Session s = session(p);
			String fid = str(p, "folderid");
			// An empty folder id lists the space's root, where parentId is null. A folder hidden
			// from a guest gets the same 404 as an unknown one.
			if (!empty(fid) && (folder(s, fid) == null || !folderVisible(s, fid)))
				throw fault(404, "No such folder");
			String parent = empty(fid) ? null : fid;
			List<Object> r = new ArrayList<Object>();
			for (Folder d : st.folders.values())
				if (d.space.equals(s.space) && same(d.parentId, parent) && folderVisible(s, d.id))
					r.add(map("type", "folder", "folderid", d.id, "label", d.label));
			// Albums follow the folders, in the rising-rank order of albumsOf.
			for (Album al : albumsOf(s))
				if (same(al.folderId, parent))
					r.add(albumItem(al));
			return r.toArray();
		}
		case "evletro.user.addFolder": {
			Session s = owner(p);
			String parent = str(p, "parentfolderid");
			if (empty(parent))
				parent = null;
			else if (folder(s, parent) == null)
				throw fault(404, "No such folder");
			// The count of siblings before the new one, i.e. its zero-based index if appended:
			// with two folders under the same parent it answers 2.
			int position = 0;
			for (Folder d : st.folders.values())
				if (d.space.equals(s.space) && same(d.parentId, parent))
					position++;
			Folder d = new Folder();
			d.id = State.newId("f");
			d.space = s.space;
			d.parentId = parent;
			d.label = label(p);
			st.folders.put(d.id, d);
			return map("position", position, "label", d.label, "folderid", d.id);
		}
		case "evletro.user.folder.update": {
			Session s = owner(p);
			ownFolder(s, str(p, "folderid")).label = label(p);
			return map("success", 1);
		}
		case "evletro.user.folder.delete": {
			Session s = owner(p);
			deleteFolder(ownFolder(s, str(p, "folderid")));
			return map("success", 1);
		}
		case "evletro.user.addAlbum": {
			Session s = owner(p);
			String fid = str(p, "folderid");
			Album al = new Album();
			// An empty folder id puts the album at the root; any other id must name a folder of
			// the session's space.
			al.folderId = empty(fid) ? null : ownFolder(s, fid).id;
			al.id = State.newId("a");
			al.space = s.space;
			al.label = label(p);
			al.orderby = "date";
			al.allowDownload = 1;
			al.allowPrint = 1;
			// The rank ends one below the lowest rank of all albums in every space, and never
			// above its initial value, so albumsOf, sorting by rising rank, lists newer albums
			// first: with existing ranks 0 and -1 the new album gets -2.
			for (Album other : st.albums.values())
				al.rank = Math.min(al.rank, other.rank - 1);
			st.albums.put(al.id, al);
			return map("albumid", al.id, "label", al.label, "allowupload", al.allowUpload, "allowdownload", al.allowDownload,
					"allowprintorder", al.allowPrint, "public", al.isPublic, "orderby", al.orderby);
		}
		case "evletro.user.getAlbumList": {
			List<Object> r = new ArrayList<Object>();
			for (Album al : albumsOf(session(p)))
				r.add(map("label", al.label, "albumid", al.id, "allowupload", al.allowUpload));
			return r.toArray();
		}
		case "evletro.user.album.getNumberOfFiles":
			return map("nbfiles", readAlbum(session(p), str(p, "albumid")).fileIds.size());
		case "evletro.user.album.getFilesList": {
			Album al = readAlbum(session(p), str(p, "albumid"));
			List<FileItem> list = new ArrayList<FileItem>();
			for (String id : al.fileIds)
				list.add(st.files.get(id));
			// A given orderby replaces the album's own. Values other than date, name and filename
			// keep the order in which files were added.
			String orderby = empty(str(p, "orderby")) ? al.orderby : str(p, "orderby");
			if (orderby.equals("date"))
				list.sort(Comparator.comparingDouble(f -> f.dateShooting));
			else if (orderby.equals("name") || orderby.equals("filename"))
				list.sort(Comparator.comparing(f -> f.filename.toLowerCase()));
			// A missing or non-positive maxresult means no limit; 2 with five files answers the
			// first two after sorting.
			int max = integer(p, "maxresult", 0);
			List<Object> r = new ArrayList<Object>();
			for (FileItem f : list)
				if (max <= 0 || r.size() < max)
					r.add(fileItem(f));
			return r.toArray();
		}
		case "evletro.user.album.update": {
			Album al = ownAlbum(owner(p), str(p, "albumid"));
			// An empty label answers success 0 and changes nothing, the public flag included.
			if (empty(str(p, "label")))
				return map("success", 0);
			al.label = str(p, "label");
			// A missing or unreadable "public" keeps the current flag; any number other than 1
			// clears it.
			al.isPublic = integer(p, "public", al.isPublic) == 1 ? 1 : 0;
			return map("success", 1);
		}
		case "evletro.user.album.delete":
			deleteAlbum(ownAlbum(owner(p), str(p, "albumid")));
			return map("success", 1);
		case "evletro.user.album.deleteFile": {
			Album al = ownAlbum(owner(p), str(p, "albumid"));
			String fid = str(p, "fileid");
			// The file record is dropped only when it belonged to this album.
			if (!al.fileIds.remove(fid))
				return map("success", 0);
			st.files.remove(fid);
			return map("success", 1);
		}
		case "evletro.user.album.saveUploadedFile": {
			Session s = session(p);
			Album al = readAlbum(s, str(p, "albumid"));
			// The album must be readable by the session and also belong to the session's own
			// space.
			if (!al.space.equals(s.space))
				throw fault(404, "No such album");
			// A guest may save only into an album that allows uploads; the owner always may.
			if (s.type != 0 && al.allowUpload != 1)
				throw fault(403, "Uploads are not allowed in this album");
			Upload u = st.uploads.get(str(p, "uploadid"));
			if (u == null || !u.space.equals(s.space))
				throw fault(404, "No such upload");
			// Reaching the quota exactly is allowed: with quota 100 and 90 used, a 10-byte upload
			// is saved and an 11-byte one is refused.
			if (st.usedSpace(s.space) + u.size > st.owner(s.space).quota)
				throw fault(407004, "Quota reached");
			// The upload is removed only after every check has passed, so a refused save leaves it
			// stored.
			st.uploads.remove(u.id);
			FileItem f = new FileItem();
			f.id = State.newId("p");
			f.albumId = al.id;
			f.filename = empty(str(p, "filename")) ? u.filename : str(p, "filename");
			f.legend = State.orEmpty(str(p, "legend"));
			f.kind = u.kind;
			f.mime = u.mime;
			f.size = u.size;
			f.width = u.width;
			f.height = u.height;
			f.data = u.data;
			// A video gets a generated gray 320x240 JPEG still, written beside the state; a write
			// failure surfaces in call as fault 150.
			if (f.kind.equals("video"))
				f.still = Files.write(st.dir.resolve(f.id + "-still"), State.jpeg(State.picture(320, 240, Color.GRAY)));
			f.dateCreation = f.dateShooting = System.currentTimeMillis();
			st.files.put(f.id, f);
			al.fileIds.add(f.id);
			return map("fileid", f.id, "date_creation", f.dateCreation, "date_shooting", f.dateShooting, "rotation", f.rotation,
					"evletro_type", f.kind);
		}
		case "evletro.user.file.getVideoFormatList": {
			Session s = session(p);
			FileItem f = st.files.get(str(p, "fileid"));
			if (f == null || !st.canRead(s, st.albums.get(f.albumId)))
				throw fault(404, "No such file");
			List<Object> r = new ArrayList<Object>();
			// Only videos have formats. The lowest label is always offered, plus each label whose
			// height fits the file's height, taken as 480 when unknown: height 720 gives 240p,
			// 360p, 480p and 720p, and height 200 gives only 240p.
			if (f.kind.equals("video"))
				for (int i = 0; i < VIDEO_LABELS.length; i++)
					if (i == 0 || VIDEO_HEIGHTS[i] <= (f.height > 0 ? f.height : 480))
						r.add(map("label", VIDEO_LABELS[i]));
			return r.toArray();
		}
		case "evletro.user.getStatistics": {
			Session s = session(p);
			// Both values are sent as doubles, so all three figures in the answer are doubles.
			double used = st.usedSpace(s.space), allowed = st.owner(s.space).quota;
			return map("totalUsedSpace", used, "spaceAllowed", allowed, "freeSpace", allowed - used);
		}

		// ---- contacts and sharing ----
		case "evletro.user.getContactList": {
			Session s = owner(p);
			List<Object> r = new ArrayList<Object>();
			for (Contact c : st.contacts.values())
				if (c.space.equals(s.space))
					r.add(contactItem(c));
			return r.toArray();
		}
		case "evletro.user.addContact": {
			Session s = owner(p);
			// E-mails are stored in lower case. A contact with the same e-mail in the space
			// answers exist 1 and nothing is created; an empty e-mail never counts as a duplicate.
			String email = State.orEmpty(str(p, "email")).toLowerCase();
			for (Contact c : st.contacts.values())
				if (c.space.equals(s.space) && !email.isEmpty() && c.email.equalsIgnoreCase(email))
					return map("exist", 1);
			Contact c = new Contact();
			c.id = State.newId("c");
			c.space = s.space;
			c.email = email;
			c.firstname = State.orEmpty(str(p, "firstname"));
			c.lastname = State.orEmpty(str(p, "lastname"));
			c.login = State.orEmpty(str(p, "login"));
			c.password = State.orEmpty(str(p, "password"));
			st.contacts.put(c.id, c);
			Map<String, Object> r = contactItem(c);
			r.put("exist", 0);
			return r;
		}
		case "evletro.user.contact.update": {
			Session s = owner(p);
			Contact c = contact(s, str(p, "contactid"));
			if (c == null)
				throw fault(404, "No such contact");
			String email = State.orEmpty(str(p, "email")), login = State.orEmpty(str(p, "login"));
			// A contact needs an e-mail or a login. Any field left out is stored as an empty
			// string, replacing the old value.
			if (email.isEmpty() && login.isEmpty())
				return map("success", 0);
			// Uniqueness is checked only against the space's other contacts, and before anything
			// is written, so a fault leaves the contact unchanged.
			for (Contact other : st.contacts.values()) {
				if (other == c || !other.space.equals(s.space))
					continue;
				if (!email.isEmpty() && other.email.equalsIgnoreCase(email))
					throw fault(420001, "E-mail already used by a contact");
				if (!login.isEmpty() && other.login.equals(login))
					throw fault(420002, "Login already used by a contact");
			}
			c.email = email;
			c.login = login;
			c.firstname = State.orEmpty(str(p, "firstname"));
			c.lastname = State.orEmpty(str(p, "lastname"));
			c.password = State.orEmpty(str(p, "password"));
			return map("success", 1);
		}
		case "evletro.user.contact.delete": {
			Session s = owner(p);
			Contact c = contact(s, str(p, "contactid"));
			if (c == null)
				return map("success", 0);
			// Removing a contact also revokes its album access, drops it from every network and
			// ends each session opened for it, initContact ones included.
			st.contacts.remove(c.id);
			for (Album al : st.albums.values())
				al.allowed.remove(c.id);
			for (Account a : st.accounts.values())
				a.network.remove(c.id);
			st.sessions.values().removeIf(x -> c.id.equals(x.contactId));
			return map("success", 1);
		}
		case "evletro.user.contact.sendInvite": {
			Session s = owner(p);
			Contact c = contact(s, str(p, "contactid"));
			if (c == null || c.email.isEmpty())
				return map("success", 0);
			Invite inv = new Invite();
			inv.contactId = c.id;
			inv.space = s.space;
			inv.email = c.email;
			// The invite carries link parameters only when the contact has both a login and a
			// password; evletro.utils.decryptParams reads them back.
			if (!c.login.isEmpty() && !c.password.isEmpty())
				inv.param = State.encryptParams(c.login, s.space, c.password);
			st.invites.add(inv);
			return map("success", 1);
		}
		case "evletro.user.album.getAllowedContactAccessList": {
			List<Object> r = new ArrayList<Object>();
			for (String cid : ownAlbum(owner(p), str(p, "albumid")).allowed)
				r.add(contactItem(st.contacts.get(cid)));
			return r.toArray();
		}
		case "evletro.user.album.allowContactAccess": {
			Session s = owner(p);
			Album al = ownAlbum(s, str(p, "albumid"));
			Contact c = contact(s, str(p, "contactid"));
			if (c == null)
				return map("success", 0);
			al.allowed.add(c.id);
			// Granting a contact access makes the album non-public.
			al.isPublic = 0;
			return map("success", 1);
		}
		case "evletro.user.album.removeContactAccess": {
			Album al = ownAlbum(owner(p), str(p, "albumid"));
			return map("success", al.allowed.remove(str(p, "contactid")) ? 1 : 0);
		}

		// ---- utilities ----
		case "evletro.utils.decryptParams": {
			String[] t = State.decryptParams(State.orEmpty(str(p, "encryptParams")));
			if (t == null)
				throw fault(300, "Unknown link parameters");
			// The decrypted parts come in the order login, space name, password.
			Map<String, Object> r = map("login", t[0], "spacename", t[1], "passwd", t[2]);
			// A link made without credentials (a space only) carries none.
			r.values().removeIf(v -> v.toString().isEmpty());
			return r;
		}
		case "evletro.utils.storeExchangeData": {
			List<String> ids = new ArrayList<String>();
			try {
				// The data is Base64 (the MIME decoder accepts line breaks) of UTF-8 ids joined by
				// "###"; ids are trimmed and blanks dropped, so "a### b###" gives a and b. Bad
				// Base64 is fault 400.
				String data = new String(Base64.getMimeDecoder().decode(State.orEmpty(str(p, "data"))), StandardCharsets.UTF_8);
				for (String id : data.split("###"))
					if (!id.trim().isEmpty())
						ids.add(id.trim());
			} catch (IllegalArgumentException e) {
				throw fault(400, "Bad exchange data");
			}
			String id = State.newId("x");
			st.exchanges.put(id, ids);
			return map("exchangeid", id);
		}
		default:
			throw fault(102, "Unknown method " + name);
		}
	}

	// ---- helpers ----

	static XmlRpcException fault(int code, String message) {
		// Apache XML-RPC sends an XmlRpcException thrown by a handler back as a fault carrying
		// this code and message.
		return new XmlRpcException(code, message);
	}

	static String str(Map<String, Object> p, String key) {
		Object v = p.get(key);
		// Any XML-RPC value becomes its string form, so an int 5 gives "5".
		return v == null ? null : v.toString();
	}

	static int integer(Map<String, Object> p, String key, int def) {
		try {
			// Accepts numbers or numeric strings with spaces around them: " 3 " gives 3, while
			// "abc" or a missing key gives def.
			return p.get(key) == null ? def : Integer.parseInt(p.get(key).toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	static boolean same(String a, String b) {
		// Two nulls count as equal, which is how root folders and albums are matched.
		return a == null ? b == null : a.equals(b);
	}

	/** A struct from key/value pairs. */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		// Keys must be strings at even positions, and a repeated key keeps its last value; an odd
		// number of arguments throws.
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private String label(Map<String, Object> p) throws XmlRpcException {
		if (empty(str(p, "label")))
			throw fault(400, "A label is needed");
		return str(p, "label");
	}

	private Account checkEnabled(Account a) throws XmlRpcException {
		if (a.disabled)
			throw fault(220, "This account is disabled moreInfoURL=https://m.localhost/account.php?space=" + a.space);
		return a;
	}

	private Session open(String space, int type, String account, String contactId) {
		Session s = new Session();
		// Sessions are kept until a contact delete removes the ones opened for that contact.
		s.id = State.randomId();
		s.space = space;
		s.type = type;
		s.account = account;
		s.contactId = contactId;
		st.sessions.put(s.id, s);
		return s;
	}

	private static Map<String, Object> sessionResult(Session s) {
		return map("sessionid", s.id, "sessionType", s.type, "spacename", s.space);
	}

	private Session session(Map<String, Object> p) throws XmlRpcException {
		Session s = st.sessions.get(str(p, "sessionid"));
		if (s == null)
			throw fault(205, "Unknown session");
		return s;
	}

	/** The session, which must be the space owner's own. */
	private Session owner(Map<String, Object> p) throws XmlRpcException {
		Session s = session(p);
		// Type 0 is the owner's session; type 1 is a guest's.
		if (s.type != 0)
			throw fault(403, "Not allowed for a guest session");
		return s;
	}

	private Account account(Session s) throws XmlRpcException {
		if (s.type != 0 || s.account == null)
			throw fault(403, "Not allowed for a guest session");
		return st.accounts.get(s.account);
	}

	private Folder folder(Session s, String id) {
		Folder d = st.folders.get(id);
		// A folder of another space is treated as missing.
		return d != null && d.space.equals(s.space) ? d : null;
	}

	private Folder ownFolder(Session s, String id) throws XmlRpcException {
		Folder d = folder(s, id);
		if (d == null)
			throw fault(404, "No such folder");
		return d;
	}

	private Album ownAlbum(Session s, String id) throws XmlRpcException {
		Album al = st.albums.get(id);
		// Checks only the space, because the callers already require the owner's session;
		// readAlbum defers to canRead instead.
		if (al == null || !al.space.equals(s.space))
			throw fault(404, "No such album");
		return al;
	}

	private Album readAlbum(Session s, String id) throws XmlRpcException {
		Album al = st.albums.get(id);
		if (al == null || !st.canRead(s, al))
			throw fault(404, "No such album");
		return al;
	}

	private Contact contact(Session s, String id) {
		Contact c = st.contacts.get(id);
		return c != null && c.space.equals(s.space) ? c : null;
	}

	/** The albums of the session's space that it sees, in listing order. */
	private List<Album> albumsOf(Session s) {
		List<Album> r = new ArrayList<Album>();
		for (Album al : st.albums.values())
			if (al.space.equals(s.space) && st.canRead(s, al))
				r.add(al);
		// Rising rank puts the albums added last first, given how addAlbum picks ranks.
		r.sort(Comparator.comparingLong(al -> al.rank));
		return r;
	}

	/** A guest sees a folder only when it holds, at some depth, an album the guest sees. */
	private boolean folderVisible(Session s, String folderId) {
		// The owner sees every folder of the space.
		if (s.type == 0)
			return true;
		// Walks up from each readable album's folder to the root: an album in f2 whose parent is
		// f1 makes both f1 and f2 visible.
		for (Album al : albumsOf(s))
			for (String f = al.folderId; f != null; f = st.folders.get(f).parentId)
				if (f.equals(folderId))
					return true;
		return false;
	}

	private void deleteFolder(Folder d) {
		// Depth first: child folders and their albums go before the folder itself. The values are
		// copied because the recursion removes entries while the loop runs.
		for (Folder child : new ArrayList<Folder>(st.folders.values()))
			if (d.id.equals(child.parentId))
				deleteFolder(child);
		for (Album al : new ArrayList<Album>(st.albums.values()))
			if (d.id.equals(al.folderId))
				deleteAlbum(al);
		st.folders.remove(d.id);
	}

	private void deleteAlbum(Album al) {
		// An album's file records are removed with it.
		for (String fid : al.fileIds)
			st.files.remove(fid);
		st.albums.remove(al.id);
	}

	private static Map<String, Object> albumItem(Album al) {
		Map<String, Object> m = map("type", "album", "albumid", al.id, "label", al.label, "orderby", al.orderby,
				"allowupload", al.allowUpload, "allowdownload", al.allowDownload, "allowprintorder", al.allowPrint,
				"public", al.isPublic);
		if (al.folderId != null)
			m.put("parentid", al.folderId);
		return m;
	}

	private static Map<String, Object> fileItem(FileItem f) {
		Map<String, Object> m = map("fileid", f.id, "albumid", f.albumId, "rotation", f.rotation, "date_shooting", f.dateShooting,
				"date_creation", f.dateCreation, "filename", f.filename, "evletro_type", f.kind, "legend", f.legend,
				"type_mime", f.mime, "size", f.size <= Integer.MAX_VALUE ? (Object) (int) f.size : (Object) Long.toString(f.size));
		// Width and height are sent only when both are known, and duration only when positive.
		if (f.width > 0 && f.height > 0) {
			m.put("width", f.width);
			m.put("height", f.height);
		}
		if (f.duration > 0)
			m.put("duration", f.duration);
		return m;
	}

	private static Map<String, Object> contactItem(Contact c) {
		return map("contactid", c.id, "type", c.type(), "email", c.email, "firstname", c.firstname, "lastname", c.lastname,
				"login", c.login, "password", c.password);
	}

	/** A space in a network, reached through one of its contacts; named and described by its owner. */
	private Map<String, Object> networkItem(Contact via) {
		// The space name comes from the contact; the e-mail and names come from that space's owner
		// account.
		Account o = st.owner(via.space);
		return map("username", via.space, "contactid", via.id, "email", o.email, "firstname", o.firstname, "lastname", o.lastname);
	}
}

/*
 * Holds the metadata of one file to upload and converts it between three forms: a string-keyed
 * map, Android Parcel data, and typed getters and setters. Maps are read by key, with casts to the
 * expected boxed types, and written back with only the non-null fields. The parcel form writes
 * every field in a fixed order and turns null into a sentinel (-1 or empty string), which
 * readFromParcel turns back into null. The two parcel methods must therefore list the fields in
 * the same order and with the same types. groupid is kept non-null and defaults to -1.
 */
package org.evletro.library.upload;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class UploadFileObject implements android.os.Parcelable {
	@SuppressWarnings("unused")
	private static final String TAG             = "UploadFileObject";
	/**
	 * These values stand for null in the parcel, so a real -1 or empty string is read back as
	 * null.
	 */
	private static final Integer DEFAULT_INT    = -1;
	private static final String DEFAULT_STRING  = "";
	private static final Long DEFAULT_LONG      = (long)-1;
	
	/**
	 * Both fields reference the map given to a map constructor and stay null when the object is
	 * built from a Parcel.
	 */
	private Map<String, Object> mSrcMap;
	private HashMap<String, Object> mSrcHashMap;

	// ATTRIBUTES
	private Integer id;
	private String sessionid;
	private Integer sessionType;
	private String albumid;
	private String albumName;
	private String file;
	private String legend;
	private String fileName;
	private Long size;
	private Integer orientation;
	private String type;
	private Long mediastoreid;
	/**
	 * Starts at -1 and is kept non-null by every path that writes it, because writeToParcel
	 * unboxes it directly.
	 */
	private Integer groupid = -1;
	private String filePath;
	private String thumbnailPath;
	
	public UploadFileObject(Parcel pc) {
		readFromParcel(pc);
	}
	
	public UploadFileObject(HashMap<String, Object> theHashMap) {
        mSrcMap     = theHashMap;
        mSrcHashMap = theHashMap;
        
        initWithHashMap();
    }
	
	/**
	 * theMap must be a HashMap or null, since any other Map makes the cast throw
	 * ClassCastException.
	 */
	public UploadFileObject(Map<String, Object> theMap) {
		mSrcMap     = theMap;
		mSrcHashMap = (HashMap<String, Object>) theMap;
		
		initWithHashMap();
	}

	/**
	 * Missing keys leave fields null. A value of the wrong type, such as an Integer under size,
	 * throws ClassCastException. A null map leaves every field at its initial value.
	 */
	private void initWithHashMap() {
		if (mSrcHashMap != null) {
			id           = (Integer) mSrcHashMap.get("id");
			sessionid    = (String)  mSrcHashMap.get("sessionid");
			sessionType  = (Integer) mSrcHashMap.get("sessionType");
			albumid      = (String)  mSrcHashMap.get("albumid");
			albumName    = (String)  mSrcHashMap.get("albumName");
			file         = (String)  mSrcHashMap.get("file");
			legend       = (String)  mSrcHashMap.get("legend");
			fileName     = (String)  mSrcHashMap.get("fileName");
			size         = (Long)    mSrcHashMap.get("size");
			orientation  = (Integer) mSrcHashMap.get("orientation");
			type         = (String)  mSrcHashMap.get("type");
			mediastoreid = (Long)    mSrcHashMap.get("mediastoreid");
			groupid      = (Integer) mSrcHashMap.get("groupid");
			
			// A map without groupid still gets -1, matching the field default.
			if (groupid == null) {
			    groupid = -1;
			}
			
			filePath      = (String) mSrcHashMap.get("filePath");
			thumbnailPath = (String) mSrcHashMap.get("thumbnailPath");
		}
	}
	
	/**
	 * Returns a new map holding only the non-null fields, under the same keys initWithHashMap
	 * reads. Passing the result to the constructor therefore restores the same values.
	 */
	public Map<String, Object> getMap() {
		Map<String, Object> theMap = new HashMap<String, Object>();
		
		if (id != null) {
			theMap.put("id", id);
		}
			
		if (sessionid != null) {
			theMap.put("sessionid", sessionid);
		}
		
		if (sessionType != null) {
			theMap.put("sessionType", sessionType);
		}
		
		if (albumid != null) {
		    theMap.put("albumid", albumid);
		}
		
		if (albumName != null) {
		    theMap.put("albumName", albumName);
		}
		
		if (file != null) {
            theMap.put("file", file);
        }
		
		if (legend != null) {
            theMap.put("legend", legend);
        }
		
		if (fileName != null) {
            theMap.put("fileName", fileName);
        }
		
		if (size != null) {
            theMap.put("size", size);
        }
		
		if (orientation != null) {
            theMap.put("orientation", orientation);
        }
		
		if (type != null) {
            theMap.put("type", type);
        }
		
		if (mediastoreid != null) {
            theMap.put("mediastoreid", mediastoreid);
        }
		
		if (groupid != null) {
            theMap.put("groupid", groupid);
        }
		
		if (groupid == null) {
            groupid = -1;
        }
		
		if (filePath != null) {
            theMap.put("filePath", filePath);
        }
		
		if (thumbnailPath != null) {
            theMap.put("thumbnailPath", thumbnailPath);
        }
		
		return theMap;
	}
	
	/**
	 * Builds the same content as getMap, typed as HashMap for callers that need that type, such as
	 * the HashMap constructor.
	 */
	public HashMap<String, Object> getHashMap() {
        HashMap<String, Object> theMap = new HashMap<String, Object>();
        
        if (id != null) {
            theMap.put("id", id);
        }
            
        if (sessionid != null) {
            theMap.put("sessionid", sessionid);
        }
        
        if (sessionType != null) {
            theMap.put("sessionType", sessionType);
        }
        
        if (albumid != null) {
            theMap.put("albumid", albumid);
        }
        
        if (albumName != null) {
            theMap.put("albumName", albumName);
        }
        
        if (file != null) {
            theMap.put("file", file);
        }
        
        if (legend != null) {
            theMap.put("legend", legend);
        }
        
        if (fileName != null) {
            theMap.put("fileName", fileName);
        }
        
        if (size != null) {
            theMap.put("size", size);
        }
        
        if (orientation != null) {
            theMap.put("orientation", orientation);
        }
        
        if (type != null) {
            theMap.put("type", type);
        }
        
        if (mediastoreid != null) {
            theMap.put("mediastoreid", mediastoreid);
        }
        
        if (groupid != null) {
            theMap.put("groupid", groupid);
        }
        
        if (filePath != null) {
            theMap.put("filePath", filePath);
        }
        
        if (thumbnailPath != null) {
            theMap.put("thumbnailPath", thumbnailPath);
        }
        
        return theMap;
    }
	
	// Get / Set methods
	public Integer get_id() {
		return id;
	}

	public void set_id(Integer id) {
		this.id = id;
	}

	public String get_sessionid() {
		return sessionid;
	}

	public void set_sessionid(String sessionid) {
		this.sessionid = sessionid;
	}
	
	public Integer get_sessionType() {
        return sessionType;
    }

	public void set_sessionType(Integer sessionType) {
        this.sessionType = sessionType;
    }
	
	public String get_albumid() {
		return albumid;
	}

	public void set_albumid(String albumid) {
		this.albumid = albumid;
	}
	
	public String get_albumName() {
        return albumName;
    }

    public void set_albumName(String albumName) {
        this.albumName = albumName;
    }

	/**
	 * Parses the stored string into a Uri on each call, so file must be set before this is called.
	 */
	public Uri get_file() {
		Uri fileUri = Uri.parse(file);
		
		return fileUri;
	}

	public void set_file(String file) {
		this.file = file;
	}

	public String get_legend() {
		return legend;
	}

	public void set_legend(String legend) {
		this.legend = legend;
	}

	public String get_fileName() {
        return fileName;
    }

	public void set_fileName(String fileName) {
        this.fileName = fileName;
    }

	public Long get_size() {
        return size;
    }

	public void set_size(Long size) {
        this.size = size;
    }
	
	public Integer get_orientation() {
        return orientation;
    }

	public void set_orientation(Integer orientation) {
        this.orientation = orientation;
    }
	
	public String get_type() {
        return type;
    }

	public void set_type(String type) {
        this.type = type;
    }
	
	public Long get_mediastoreid() {
        return mediastoreid;
    }

	public void set_mediastoreid(Long mediastoreid) {
        this.mediastoreid = mediastoreid;
    }
	
	public Integer get_groupid() {
        return groupid;
    }

	/**
	 * Null is stored as -1, keeping the rule that groupid is never null.
	 */
	public void set_groupid(Integer groupid) {
	    if (groupid != null) {
	        this.groupid = groupid;
	    }
	    else {
	        this.groupid = -1;
	    }
    }
	
	public String get_filePath() {
        return filePath;
    }

	public void set_filePath(String filePath) {
        this.filePath = filePath;
    }
	
    public String get_thumbnailPath() {
        return thumbnailPath;
    }

    public void set_thumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

	/** Permet de lire un Parcel (Tableau de byte...) */
	private void readFromParcel(Parcel pc) {
		// Reads in exactly the order writeToParcel writes, so any change to one side must be made
		// in the other. Example: a parcel holding -1 for id gives id null.
		id = pc.readInt();
		// Both sides are boxed, so == compares references. The check holds for -1 because boxing
		// caches values from -128 to 127; a sentinel outside that range would stop matching.
		if (id == DEFAULT_INT) {
			id = null;
		}
		
		sessionid = pc.readString();
		if (DEFAULT_STRING.equals(sessionid)) {
			sessionid = null;
		}
		
		sessionType = pc.readInt();
        if (sessionType == DEFAULT_INT) {
            sessionType = null;
        }
		
		albumid = pc.readString();
		if (DEFAULT_STRING.equals(albumid)) {
			albumid = null;
		}
		
		albumName = pc.readString();
        if (DEFAULT_STRING.equals(albumName)) {
            albumName = null;
        }

		file = pc.readString();
		if (DEFAULT_STRING.equals(file)) {
			file = null;
		}
		
		legend = pc.readString();
		if (DEFAULT_STRING.equals(legend)) {
			legend = null;
		}
		
		fileName = pc.readString();
        if (DEFAULT_STRING.equals(fileName)) {
            fileName = null;
        }
        
        size = pc.readLong();
        // Uses the same boxed comparison as for id, and Long boxing also caches -1.
        if (size == DEFAULT_LONG) {
            size = null;
        }
        
        orientation = pc.readInt();
        if (orientation == DEFAULT_INT) {
            orientation = null;
        }
        
        type = pc.readString();
        if (DEFAULT_STRING.equals(type)) {
            type = null;
        }
        
        mediastoreid = pc.readLong();
        if (mediastoreid == DEFAULT_LONG) {
            mediastoreid = null;
        }
        
        // groupid has no sentinel mapping, so -1 comes back as -1, which is the same as its
        // default.
        groupid = pc.readInt();
        
        filePath = pc.readString();
        if (DEFAULT_STRING.equals(filePath)) {
            filePath = null;
        }
        
        thumbnailPath = pc.readString();
        if (DEFAULT_STRING.equals(thumbnailPath)) {
            thumbnailPath = null;
        }
	}

	/** Ecrit dans un Parcel (Tableau de byte...) */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Nulls become sentinels because writeInt and writeLong take primitives, and unboxing null
		// would throw.
		dest.writeInt   (id           == null ? DEFAULT_INT    : id);
		dest.writeString(sessionid    == null ? DEFAULT_STRING : sessionid);
		dest.writeInt   (sessionType  == null ? DEFAULT_INT    : sessionType);
		dest.writeString(albumid      == null ? DEFAULT_STRING : albumid);
		dest.writeString(albumName    == null ? DEFAULT_STRING : albumName);
		dest.writeString(file         == null ? DEFAULT_STRING : file);
		dest.writeString(legend       == null ? DEFAULT_STRING : legend);
		dest.writeString(fileName     == null ? DEFAULT_STRING : fileName);
		dest.writeLong  (size         == null ? DEFAULT_LONG   : size);
		dest.writeInt   (orientation  == null ? DEFAULT_INT    : orientation);
		dest.writeString(type         == null ? DEFAULT_STRING : type);
		dest.writeLong  (mediastoreid == null ? DEFAULT_LONG   : mediastoreid);
		// Written without a null check, relying on groupid never being null.
		dest.writeInt   (groupid);
		dest.writeString(filePath     == null ? DEFAULT_STRING : filePath);
        dest.writeString(thumbnailPath == null ? DEFAULT_STRING : thumbnailPath);
	}

	/**
	 * Rebuilds objects through the Parcel constructor, which reads the fields back in write order.
	 */
	public static final android.os.Parcelable.Creator CREATOR = new android.os.Parcelable.Creator() {

		public UploadFileObject createFromParcel(Parcel pc) {
			return new UploadFileObject(pc);
		}

		public UploadFileObject[] newArray(int size) {
			return new UploadFileObject[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	
}

package com.meldafen.androidapp;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class that represents an online file.
 *
 */
public class OnlineFile {
	private static final String NAME_TAG = "name";
	private static final String PARENT_TAG = "parent";
	private static final String FOLDER_TAG = "folder";
	private static final String FILE_TAG = "file";
	private static final String ID_TAG = "id";
	private static final String TAG = "OnlineFile";

	final static int PARENT = 0;
	final static int FOLDER = 1;
	final static int FILE = 2;

	private int mType = -1;
	private String mName = null;
	private long mId = -1;

	/**
	 * 
	 * @param type
	 * @param name The name of the file
	 * @param id The id of the file
	 */
	private OnlineFile(int type, String name, String id) {
		super();
		this.mType = type;
		this.mName = name;
		// A non-numeric id throws here; getOnlineFiles catches it and returns null for the whole
		// listing.
		this.mId = Long.parseLong(id);
	}

	/**
	 * Converts the XML string to create an array of OnlineFile objects
	 * @param files
	 * @return An array of OnlineFile objects
	 */
	static OnlineFile[] getOnlineFiles(String files) {
		// Null input gives null, the same as a parse failure.
		if (files == null) {
			return null;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Refuse DOCTYPE declarations so no external entities get resolved
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// When the feature is unavailable, parsing goes on with the parser's default settings.
			Log.d(TAG, "DOCTYPE feature not supported", e);
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(files.getBytes("UTF-8"));
			Document doc = db.parse(is);

			Element root = doc.getDocumentElement();

			NodeList entries;

			String name;
			String id;

			// Sized by all child nodes of the root, including whitespace text, so it can be longer
			// than the entries and trailing slots stay null. The order is the parent, then
			// folders, then files. Nested matching elements also count, and running past the end
			// makes the call return null.
			OnlineFile onlineFile[] = new OnlineFile[root.getChildNodes().getLength()];

			int cnt = 0;

			NodeList parent = root.getElementsByTagName(PARENT_TAG);
			// The parent id is the text inside the first child of <parent>, so that child must be
			// an element holding text.
			if (parent.getLength() != 0) {
				//In case we are not in root folder
				//Adding ".." file
				onlineFile[cnt++] = new OnlineFile(PARENT, "..",
						parent.item(0).getFirstChild().getFirstChild().getNodeValue());
			}

			entries = root.getElementsByTagName(FOLDER_TAG);

			for (int i=0; i < entries.getLength(); i++) {
				NodeList folderNodes = entries.item(i).getChildNodes();
				// A folder without a name or an id keeps "" and -1.
				name = "";
				id = "-1";
				//Getting the name of folder
				for (int j=0; j < folderNodes.getLength(); j++) {
					Node n = folderNodes.item(j);

					if (NAME_TAG.equals(n.getNodeName())) { 
						// An empty <name> or <id> element has no child; this throws, and the whole
						// call returns null.
						name = n.getFirstChild().getNodeValue();
					}
					else if (ID_TAG.equals(n.getNodeName())) {
						id = n.getFirstChild().getNodeValue();
					}
				}
				//Adding folder
				onlineFile[cnt++] = new OnlineFile(FOLDER, name, id);
			}

			entries = root.getElementsByTagName(FILE_TAG);

			for (int i=0; i < entries.getLength(); i++) {
				NodeList fileNodes = entries.item(i).getChildNodes();

				name = "";
				id = "-1";
				//Getting the name of the file
				for (int j=0; j < fileNodes.getLength(); j++) {
					Node n = fileNodes.item(j);

					if (NAME_TAG.equals(n.getNodeName())) { 
						name = n.getFirstChild().getNodeValue();
					}
					else if (ID_TAG.equals(n.getNodeName())) {
						id = n.getFirstChild().getNodeValue();
					}
				}
				//Adding file
				onlineFile[cnt++] = new OnlineFile(FILE, name, id);
			}

			return onlineFile;
		} catch (Exception e) {
			Log.d(TAG, files, e);
			return null;
		}
	}

	int getType() {
		return mType;
	}

	void setType(int type) {
		this.mType = type;
	}

	String getName() {
		return mName;
	}

	void setName(String name) {
		this.mName = name;
	}

	long getId() {
		return mId;
	}

	void setId(long id) {
		this.mId = id;
	}

}

package com.tormerio.commons.connection;

import java.io.File;
import java.io.InputStream;

/**
 * Create Http multi part class
 *
 */
public class HSHttpMultiPart {
	private String name = "";
	private String value = "";
	private String filename = "";
	private String contentType = "";
	private InputStream inputStream = null;
	private File inputFile;

	/**
	 * Constructing parameter multi-parts
	 *
	 * @param name
	 * @param value
	 */
	public HSHttpMultiPart(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Prepare a form to upload the file
	 *
	 * @param name
	 * @param filename
	 * @param file
	 */
	public HSHttpMultiPart(String name, String filename, File file) {
		// Leaves contentType null.
		this(name, filename, null, file);
	}

	/**
	 * Prepare a form to upload the file
	 *
	 * @param name
	 * @param filename
	 * @param contentType
	 * @param file
	 */
	public HSHttpMultiPart(String name, String filename, String contentType, File file) {
		this.name = name;
		this.filename = filename;
		this.contentType = contentType;
		this.inputFile = file;
	}

	/**
	 * Prepare a form to upload the file
	 *
	 * @param name
	 * @param filename
	 * @param contentType
	 * @param stream
	 */
	public HSHttpMultiPart(String name, String filename, String contentType, InputStream stream) {
		this.name = name;
		this.filename = filename;
		this.contentType = contentType;
		this.inputStream = stream;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * A part counts as a file part when it has a stream or a file; the name/value constructor sets
	 * neither.
	 */
	public boolean isFilePart() {
		return inputStream != null || inputFile != null;
	}

	public String getFilename() {
		return filename;
	}
	public String getContentType() {
		return contentType;
	}
	/**
	 * When set, this stream is used instead of the file.
	 */
	public InputStream getInputStream() {
		return this.inputStream;
	}
	public File getUploadFile() {
		return this.inputFile;
	}
}

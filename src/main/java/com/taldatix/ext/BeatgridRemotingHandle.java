/*
 * Keeps the options of a remoting request (URL, method, content type and body) as byte arrays in
 * one map keyed by integer option numbers. The named accessors go through
 * advancedGetAsString/advancedSetAsString, which convert with UTF-8, or through
 * advancedGet/advancedSet for raw bytes. Every value therefore ends up in the same map, and other
 * option numbers can be reached directly.
 */
package com.taldatix.ext;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class BeatgridRemotingHandle {
	/**
	 * Keys 1 to 4 are only the named options, since advancedGet and advancedSet accept any int.
	 */
	private static final Integer REMOTING_OPTION_URL = 1;
	private static final Integer REMOTING_OPTION_METHOD = 2;
	private static final Integer REMOTING_OPTION_CONTENT_TYPE = 3;
	private static final Integer REMOTING_OPTION_CONTENT = 4;

	/**
	 * An unset option and an option set to null both read back as null.
	 */
	private Map<Integer, byte[]> parameters;

	public BeatgridRemotingHandle() {
		this.parameters = new HashMap<>();
	}

	public String getUrl() {
		return this.advancedGetAsString(REMOTING_OPTION_URL);
	}

	public String getMethod() {
		return this.advancedGetAsString(REMOTING_OPTION_METHOD);
	}

	public String getContentType() {
		return this.advancedGetAsString(REMOTING_OPTION_CONTENT_TYPE);
	}

	public byte[] getContent() {
		byte[] content = this.advancedGet(REMOTING_OPTION_CONTENT);
		// Returns a copy so callers cannot change the stored body, whereas advancedGet hands out
		// the stored array itself.
		return content == null ? null : content.clone();
	}

	public String getContentAsString() {
		return this.advancedGetAsString(REMOTING_OPTION_CONTENT);
	}

	public byte[] advancedGet(int option) {
		return parameters.get(option);
	}

	public String advancedGetAsString(int option) {
		byte[] contentBytes = this.advancedGet(option);
		String content = null;
		if (contentBytes != null) {
			try {
				content = new String(contentBytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// ignore it here, return null
			}
		}
		return content;
	}

	public void setUrl(String value) {
		this.advancedSetAsString(REMOTING_OPTION_URL, value);
	}

	public void setMethod(String value) {
		this.advancedSetAsString(REMOTING_OPTION_METHOD, value);
	}

	public void setContentType(String value) {
		this.advancedSetAsString(REMOTING_OPTION_CONTENT_TYPE, value);
	}

	public void setContent(byte[] value) {
		this.advancedSet(REMOTING_OPTION_CONTENT, value == null ? null : value.clone());
	}

	public void setContentAsString(String value) {
		this.advancedSetAsString(REMOTING_OPTION_CONTENT, value);
	}

	public void advancedSet(int option, byte[] value) {
		parameters.put(option, value);
	}

	public void advancedSetAsString(int option, String value) {
		try {
			// A null string stores a null entry rather than removing the key.
			this.advancedSet(option, value == null ? null : value.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// ignore it here, do nothing
		}
	}
}

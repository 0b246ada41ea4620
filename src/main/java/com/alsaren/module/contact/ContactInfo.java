/*
 * Plain data holders for one contact: the contact's id, name, account and group ids, its
 * raw-contact account pairing, label pairs for each MIME type, and generic data rows that carry a
 * type, a value and an operation marker.
 */
package com.alsaren.module.contact;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class ContactInfo {
	public static class RawContactInfo {

		public Long rawContactId;
		public String accountName = "";
		public String accountType = "";
	}

	public static class MimeTypeData {
		/**
		 * Package-private, like the fields of CommonDataType, so only code in this package reads
		 * or writes it directly.
		 */
		String mimeType;
		public ArrayList<Pair<String, String>> typeLabels = new ArrayList<Pair<String, String>>();
	}

	public static class CommonDataType {
		String propertyId = "";
		String mimeType = "";
		String type = "";
		String typeInt = "0";// 默认为0
		String value;
		String operateType = "";
	}

	public Long id;
	public String displayName;
	public String accountName;
	public String accountType;
	/**
	 * Starts empty rather than null, while groupIds has no initial value.
	 */
	public ArrayList<CommonDataType> commonDataTypes = new ArrayList<CommonDataType>();
	public List<String> groupIds;
	public String operateType;
}

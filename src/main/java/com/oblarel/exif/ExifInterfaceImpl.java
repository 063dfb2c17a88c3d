/*
 * Reads a file's EXIF data and indexes every TAG_ string constant declared on the platform
 * ExifInterface, mapped to that file's value for the tag.
 */
package com.oblarel.exif;

import android.media.ExifInterface;

import com.oblarel.utility.Logger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public class ExifInterfaceImpl extends ExifInterface {
	private HashMap<String, String> tagValues;

	public ExifInterfaceImpl(String filename) throws IOException {
		super(filename);
		tagValues = new HashMap<String, String>();
		// Field.get ignores its argument for static fields, so this reads each constant; tags the
		// file lacks are stored with a null value, so hasTag is true for every such constant.
		Field[] fields = ExifInterface.class.getDeclaredFields();
		for (int i = 0, length = fields.length; i < length; i++) {
			Field field = fields[i];
			if (String.class.isAssignableFrom(field.getType())
					&& field.getName().startsWith("TAG_")) {
				try {
					tagValues.put(field.get(field.getName()).toString(),
							getAttribute(field.get(field.getName()).toString()));
				} catch (IllegalAccessException | IllegalArgumentException e) {
					Logger.e(e.toString());
				}
			}
		}
	}

	public Set<String> getTagNames() {
		return new TreeSet<String>(tagValues.keySet());
	}

	public boolean hasTag(String tag) {
		return tagValues.containsKey(tag);
	}
}

/*
 * Resolves a content Uri to a file path by querying the MediaStore DATA column. It returns null
 * when the query gives no cursor, no rows or no such column.
 */
package com.oblarel.utility;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriUtils {

	// 根据URI 获取Image file path
	public static String getFilePathFromUri(Uri fileUri,
			ContentResolver cResovlver) {
		String pathString = null;
		String[] column = { MediaStore.Images.Media.DATA }; // 选择获取列
		// 生成Uri查询器
		Cursor cursor = cResovlver.query(fileUri, column, null, null, null);
		if (cursor != null) {
			// moveToNext moves the cursor from before the first row onto row 0, and fails when the
			// result is empty. Only that first row is read.
			if (cursor.moveToNext()) {
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(column[0]);
				// 获取文件路径
				if (columnIndex >= 0) {
					pathString = cursor.getString(columnIndex);
				}
			}
			cursor.close();
		}
		return pathString;
	}

}

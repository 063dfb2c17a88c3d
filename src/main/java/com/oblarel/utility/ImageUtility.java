/*
 * Static helpers for photo and video files: reading EXIF rotation and size, choosing decode sample
 * sizes, cropping to a circle, downscaling and re-encoding photos as JPEG, posting multipart forms
 * to the trip photo endpoint, handing files to the QiNiuUploadManger upload manager, and reading
 * video frames and durations. The two compress methods chain the helpers. orientationToDegrees
 * puts a rotation into a Matrix, and computeInSampleSize picks decode sampling from a bounds-only
 * pass. A final scale is then added to the same Matrix before the JPEG is written. Each upload
 * method opens its own connection with a fresh random boundary and reads the reply through
 * readStreamToString. No state is kept between calls.
 */
package com.oblarel.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.oblarel.exif.ExifInterfaceImpl;
import com.oblarel.net.apache.ByteArrayBuffer;
import com.oblarel.net.okhttp.PersistentCookieStore;
import com.oblarel.net.okhttp.ServerInterceptor;
import com.oblarel.sharepreferences.ConfigSharePreference;
import com.qiniu.android.storage.UpCompletionHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so callers never need an instance.
 */
public class ImageUtility {

	/**
	 * Maps a photo path to the matching path under the thumbnail directory of the same type. For
	 * example, with a photo dir /d/p and a path /d/p/a.jpg, the prefix is removed to give /a.jpg,
	 * and the thumbnail dir is put in front of it.
	 */
	public final static String rebasePath(String path, int type) {
		Logger.e("path is " + path);
		// replaceFirst treats the directory path as a regular expression, so characters such as
		// '.' in it match any character. If the path is not under that directory, the whole path
		// is appended to the thumbnail dir unchanged.
		path = path.replaceFirst(PathUtility.getTrackPhotoDir(type).getPath(), "");
		return PathUtility.getTrackPhotoThumbnailDir(type).getPath() + path;
	}
	
	/**
	   * Reads the rotation of a picture from its EXIF orientation.
	   *
	   * @param filePath
	   *            The file path with rotated picture file.
	   * @return 0, 90, 180 or 270
	   */
	public final static int getExifRotation(String filePath)
	{
		// Stays 0 when the file cannot be read, so callers always get a usable angle.
		int degree = 0;

		try
		{
			ExifInterface exif = new ExifInterface(filePath);

			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure-rotation orientation values give a non-zero angle. Flipped or
            // transposed values fall through to 0.
            degree = orientationToDegrees(orientation);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return degree;
	}
	
	/**
	 * Converts an EXIF orientation constant to clockwise degrees. Both compress methods use this
	 * to build their rotation matrix.
	 */
	public final static int orientationToDegrees(int orientation) {
		int degree = 0;
		switch (orientation)
		{
		case ExifInterface.ORIENTATION_ROTATE_90:
		{
			degree = 90;
			break;
		}
		case ExifInterface.ORIENTATION_ROTATE_180:
		{
			degree = 180;
			break;
		}
		case ExifInterface.ORIENTATION_ROTATE_270:
		{
			degree = 270;
			break;
		}
		default:
		{
			// Covers ORIENTATION_NORMAL, the undefined value and every mirror or transpose code.
			// The mirroring part is not expressed as an angle, so these give 0.
			break;
		}
		}
		return degree;
	}
	
	/**
	   * Reads the image size from the EXIF data.
	   *
	   * @param filePath
	   *            The file path with picture file.
	   * @return The image size as {width, length}
	   */
	public final static int[] getImageSize(String filePath)
	{
		// Both entries stay 0 when the file can't be opened or a tag is missing, so a 0 means the
		// size is unknown.
		int[] size =
		{ 0, 0 };

		try
		{
			ExifInterface exif = new ExifInterface(filePath);

			size[0] = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
			size[1] = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return size;
	}
	
	
	public final static int calculateSampleSize(int inW, int inH, int outW, int outH)
	{
		// Uses the larger integer ratio of the two sides, with a floor of 1. For 4000x3000 into
		// 1000x1000 the ratios are 4 and 3, giving 4. For a 500x500 input the ratios are 0, giving
		// 1. An outW or outH of 0 throws ArithmeticException from the integer division.
		return Math.max(inW / outW, inH / outH) >= 1 ? Math.max(inW / outW, inH / outH) : 1;
	}
	
	 /**
	  * 
	  * 裁剪成圆形
	  * 
	  * 
	  * @param bitmap 原始图片文件
	  * @return 圆形图片文件
	  */
	public static Bitmap toCircleBitmap(Bitmap bitmap) {

		 // Null input gives null output, so callers can pass a failed decode straight through.
		 if (bitmap == null) {  
		        return null;  
		    }  
		
	        int bitmapWidth = bitmap.getWidth();
	        int bitmapHeight = bitmap.getHeight();
	        float left = 0.0f;
	        float top = 0.0f;
	        float radius;
	        float right;
	        float bottom;
	        // 以最短边为直径画圆
	        if (bitmapWidth <= bitmapHeight) {
	            // radius is computed with integer division before it is stored as a float, so an
	            // odd side of 101 gives a radius of 50.
	            radius = bitmapWidth / 2;
	            
	            // In portrait or square images the square is taken from the top edge, not from the
	            // vertical centre.
	            top = 0.0f;
	            bottom = bitmapWidth;
	            left = 0.0f;
	            right = bitmapWidth;
	        } else {
	            radius = bitmapHeight / 2;
	            
	            // In landscape images the square is centred horizontally. For 200x100, left is 50
	            // and right is 150, so src is (50,0,150,100) and the output is 100x100.
	            left = (bitmapWidth - bitmapHeight) / 2;
	            right = bitmapWidth - left;
	            top = 0.0f;
	            bottom = bitmapHeight;
	        }

	        // 输出为以最短边为边长的正方形
	        Bitmap output = Bitmap.createBitmap((int)(bottom - top),
	                (int)(bottom - top), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(output);
	        Paint paint = new Paint();
	        // src is the square region of the source, and dst is the full output bitmap.
	        // drawBitmap scales one onto the other, which is 1:1 here because both sides equal the
	        // short edge.
	        Rect src = new Rect((int)left, 0, (int)right, (int)bottom);
	        Rect dst = new Rect(0, 0, (int)(bottom - top),
	                (int)(bottom - top));
	        RectF rectF = new RectF(dst);
	        paint.setAntiAlias(true);
	        // The canvas is cleared to fully transparent so the pixels outside the circle stay
	        // see-through in the ARGB_8888 output.
	        canvas.drawARGB(0, 0, 0, 0);
	        paint.setColor(0xFF424242);
	        // Draws the circle as a round rect whose corner radius is half the side. The circle
	        // acts as the mask, and its colour does not matter once SRC_IN is applied.
	        canvas.drawRoundRect(rectF, radius, radius, paint);
	        // SRC_IN keeps source pixels only where the mask was drawn. So the bitmap must be
	        // drawn after the round rect, and swapping the two draws would lose the clipping.
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        canvas.drawBitmap(bitmap, src, dst, paint);
	        return output;
	}	
	
	 /**
	  * Encodes the bitmap as PNG in memory. PNG is lossless, so the quality value of 100 has no
	  * effect.
	  */
	 public static byte[] bitmapToPngBytes(Bitmap img,boolean recycle)  {  
		    
		 ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		 img.compress(Bitmap.CompressFormat.PNG, 100, baos);  
		 // Recycling happens after compress has finished writing, so the returned bytes are
		 // already complete. A recycled img must not be used again by the caller.
		 if(recycle)
			 img.recycle();  
		 byte[] bytes = baos.toByteArray();  
		 try {  
			 baos.close();  
			 } catch (Exception e) {  
			 	e.printStackTrace();  
			 }  
		 return bytes;  
 }  
	
	/**
	 * Chooses inSampleSize from the bounds that a previous inJustDecodeBounds pass stored in
	 * options. It returns 1 when the image already fits in both directions.
	 */
	public static int computeInSampleSize(BitmapFactory.Options options,
			int width, int height) {

		// optimal heights
		int fitHeight = 0;
		// optimal widths
		int fitWidth = 0;

		// default sample size
		int inSampleSize = 1;

		// real image
		int imageHeight = options.outHeight;
		// outWidth and outHeight are read as stored, so options must come from a bounds-only
		// decode. Otherwise both are 0 and the result is 1.
		int imageWidth = options.outWidth;

		// only downsample when the image exceeds the requested size
		if (imageHeight > height || imageWidth > width) {
			fitHeight = height;
			fitWidth = width;

			// pixel budget: twice the requested area
			int maxBytes = fitWidth * fitHeight * 2;

			// calculate the final sampling rate
			inSampleSize = Math.round((float) imageWidth / fitWidth);
			int _inSampleSize = Math.round((float) imageHeight / fitHeight);
			// Example for 4000x3000 into 1000x1000: the rounded ratios are 4 and 3, and the
			// smaller one, 3, is kept. The budget is 2,000,000 pixels, and 12,000,000/9 is about
			// 1,333,333, so the result is 3.
			inSampleSize = inSampleSize < _inSampleSize ? inSampleSize : _inSampleSize;

			// calculate the actual pixel requirements
			float expectRequireBytes = (float) (imageWidth * imageHeight)
					/ (inSampleSize * inSampleSize);

			// Raises the sample size one step at a time until the decoded pixel count fits the
			// budget. For 4000x1000 into 1000x1000 the first guess is 1 with 4,000,000 pixels, and
			// 2 gives 1,000,000, which stops the loop. imageWidth*imageHeight is multiplied as an
			// int before the float cast.
			while (expectRequireBytes > maxBytes) {
				inSampleSize++;
				expectRequireBytes = (float) (imageWidth * imageHeight)
						/ (inSampleSize * inSampleSize);
			}
		}

		return inSampleSize;
	}
	
	/**
	 * Reads the whole stream into memory, closes it, then decodes the bytes. This method takes
	 * over closing fis.
	 */
	public static Bitmap decodeStream(FileInputStream fis,BitmapFactory.Options opts)
	{
		try {
			// With no options given, a default set with the purgeable and shareable flags is
			// created.
			if (opts == null)
			{
				opts = new BitmapFactory.Options();
				opts.inPurgeable = true;
				opts.inInputShareable = true;
			}
			Bitmap bm = null;
			if (fis != null) {
				byte[] bytes = new byte[1024];
				ByteArrayBuffer data = new ByteArrayBuffer(1024);
				try {
					int bytesRead = fis.read(bytes);
					// read returns -1 at end of stream, and the loop stops on any value that is
					// not positive. The bytes are appended 1024 at a time into the growing buffer.
					while (bytesRead > 0) {
						data.append(bytes, 0, bytesRead);
						bytesRead = fis.read(bytes);
					}
					fis.close();
					byte[] decodeData = data.toByteArray();
					// BitmapFactory returns null for bytes it can't decode, and that null is
					// returned as is.
					bm = BitmapFactory.decodeByteArray(decodeData, 0,decodeData.length, opts);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			// Null fis, an IOException or any other exception all give null.
			return bm;
		} catch (Exception e) {
			return null;
		}
	}
	
	
	/**
	 * Decodes oldPath with sampling, applies the EXIF rotation, scales so the longer side is at
	 * most the requested size, and writes a JPEG at quality 85 named saveName into the
	 * getTrackPhotoDirTwo directory. It returns the absolute path, or an empty string on failure.
	 */
	@SuppressLint("NewApi")
	public static String compressImageToPath(String oldPath,String saveName,Context context,int reqWidth,int reqHeight){
		File fileDir = PathUtility.getTrackPhotoDirTwo();
		Matrix matrix = new Matrix();
        Bitmap bm = null;
        Bitmap smallBitmap = null;
        Bitmap bitmapZoom = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		try {
		    
		    ExifInterfaceImpl exifInterface = new ExifInterfaceImpl(oldPath);
            if (exifInterface != null)
            {
            	// The rotation goes into the matrix first, so the final createBitmap turns the
            	// pixels upright. The written JPEG carries no orientation tag of its own.
            	matrix.postRotate(orientationToDegrees(exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)));
            }
           
            
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			// computeInSampleSize needs these values before the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(oldPath,options);
			//设置采样大小
			options.inSampleSize = computeInSampleSize(options, reqWidth, reqHeight);
			// Must be reset, or the second decodeFile would return null with only bounds filled.
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		   	options.inPurgeable = true;// 同时设置才会有效  
	        options.inInputShareable = true;// 当系统内存不够时候图片自动被回收  
	        options.inTempStorage = new byte[16*1024];
		    
			// For an unreadable or non-image file this returns null. The getHeight call below then
			// throws, and the catch returns an empty string.
			bm = BitmapFactory.decodeFile(oldPath,options);
			
			/**
			 * 更改压缩
			 */
			float oldHeight = (float)bm.getHeight();
			float oldWidth = (float)bm.getWidth();
			// The two fractions add up to 1, so comparing them is the same as comparing height
			// with width. For a square the result is false, and the width branch is used.
			float scaleHeightData = oldHeight/(oldHeight+oldWidth);  
            float scaleWidthData = oldWidth/(oldHeight+oldWidth);  
         
     	   	boolean isHeight = false; 
     	    if (scaleHeightData > scaleWidthData) {  
               isHeight = true;  
            }  else {  
               isHeight = false;  
            }  
   
            // Requests a thumbnail of the bitmap's own size, so the output keeps bm's dimensions.
            // The finally block checks isRecycled, so a bitmap recycled here by
            // OPTIONS_RECYCLE_INPUT is not recycled twice.
            smallBitmap = ThumbnailUtils.extractThumbnail(bm, (int)oldWidth,  
                     (int)oldHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);  
            
            // 适度压缩  
        	float wb = 1;  
            if (isHeight == true) {  
            	if(oldHeight > reqHeight){
            		// Dividing an int by a float gives a float ratio. For a decoded 1000x1333
            		// bitmap with reqHeight 1000, wb is about 0.75, giving an output of about
            		// 750x1000 before rotation.
            		wb = reqHeight/oldHeight;
            	}
               
            } else {  
            	if(oldWidth > reqWidth){
            		wb = reqWidth/oldWidth;
            	}
            }  
            // postScale runs after postRotate, so the scale applies to the rotated image. Because
            // the scale is uniform, the order does not change the final size.
            matrix.postScale(wb,wb); 
            bitmapZoom = Bitmap.createBitmap(smallBitmap, 0, 0, smallBitmap.getWidth(),  
            		smallBitmap.getHeight(), matrix, true);
			
			File outfile = new File(fileDir,saveName);
			
			FileOutputStream fos = new FileOutputStream(
					outfile);
			try {
				// Writes JPEG at quality 85. The inner finally closes the file even when compress
				// or flush throws.
				bitmapZoom.compress(Bitmap.CompressFormat.JPEG, 85, fos);
				fos.flush();
			} finally {
				fos.close();
			}

			return outfile.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}  catch (OutOfMemoryError e) {
			e.printStackTrace();
		}finally{
			// Every bitmap created here is released on all paths. The isRecycled checks cover
			// bitmaps already recycled earlier.
			if(bm!=null && !bm.isRecycled()){
				bm.recycle();
			}
			if(smallBitmap!=null && !smallBitmap.isRecycled()){
				smallBitmap.recycle();
			}
			if(bitmapZoom!=null && !bitmapZoom.isRecycled()){
				bitmapZoom.recycle();
			}
		}
		return "";
	}
	
	/**
	 * Does the same as compressImageToPath, except that the target directory is passed in and the
	 * output name is taken from oldPath through FileUtil.getFileName. A file with that name in
	 * fileDir is overwritten.
	 */
	@SuppressLint("NewApi")
	public static String compressImageToFile(String oldPath,File fileDir,Context context,int reqWidth,int reqHeight){
		// If fileDir is the folder that holds oldPath, the output path equals the input path.
		String saveName = FileUtil.getFileName(oldPath);
		Matrix matrix = new Matrix();
        Bitmap bm = null;
        Bitmap smallBitmap = null;
        Bitmap bitmapZoom = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		try {
		    
		    ExifInterfaceImpl exifInterface = new ExifInterfaceImpl(oldPath);
            if (exifInterface != null)
            {
            	matrix.postRotate(orientationToDegrees(exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)));
            }
           
            
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(oldPath,options);
			//设置采样大小
			options.inSampleSize = computeInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		   	options.inPurgeable = true;// 同时设置才会有效  
	        options.inInputShareable = true;// 当系统内存不够时候图片自动被回收  
	        options.inTempStorage = new byte[16*1024];
		    
			bm = BitmapFactory.decodeFile(oldPath,options);
			
			/**
			 * 更改压缩
			 */
			float oldHeight = (float)bm.getHeight();
			float oldWidth = (float)bm.getWidth();
			float scaleHeightData = oldHeight/(oldHeight+oldWidth);  
            float scaleWidthData = oldWidth/(oldHeight+oldWidth);  
         
     	   	boolean isHeight = false; 
     	    if (scaleHeightData > scaleWidthData) {  
               isHeight = true;  
            }  else {  
               isHeight = false;  
            }  
   
            smallBitmap = ThumbnailUtils.extractThumbnail(bm, (int)oldWidth,  
                     (int)oldHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);  
            
            // 适度压缩  
        	float wb = 1;  
            if (isHeight == true) {  
            	if(oldHeight > reqHeight){
            		wb = reqHeight/oldHeight;
            	}
               
            } else {  
            	if(oldWidth > reqWidth){
            		wb = reqWidth/oldWidth;
            	}
            }  
            matrix.postScale(wb,wb); 
            bitmapZoom = Bitmap.createBitmap(smallBitmap, 0, 0, smallBitmap.getWidth(),  
            		smallBitmap.getHeight(), matrix, true);
			
			File outfile = new File(fileDir,saveName);
			
			FileOutputStream fos = new FileOutputStream(
					outfile);
			try {
				bitmapZoom.compress(Bitmap.CompressFormat.JPEG, 85, fos);
				fos.flush();
			} finally {
				fos.close();
			}

			return outfile.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}  catch (OutOfMemoryError e) {
			e.printStackTrace();
		}finally{
			if(bm!=null && !bm.isRecycled()){
				bm.recycle();
			}
			if(smallBitmap!=null && !smallBitmap.isRecycled()){
				smallBitmap.recycle();
			}
			if(bitmapZoom!=null && !bitmapZoom.isRecycled()){
				bitmapZoom.recycle();
			}
		}
		return "";
	}
	
	/**
	 * 上传图片文件，返回服务器上的图片地址
	 * 
	 * @param file
	 * @param context
	 * @param target_list
	 * @return
	 */
	public static String uploadPhotoGetUrl(File file,Context context,String target_list){
		// Sends the file as the "photo" part and target_list as a text part in one multipart POST.
		// It returns the "photo" string from the reply's data object, or null.
		String responseUrl = null;
		// A random UUID boundary will almost surely not appear in the file bytes, which is needed
		// because the body parts are not escaped.
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
		String PREFIX = "--", LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型
		
		URL url;
		try {
			// The base URL goes through ServerInterceptor.redirect before the connection is
			// opened, so the same host rewriting is applied as for OkHttp requests.
			url = ServerInterceptor.redirect(HttpUrl.parse("https://api.service.example/v2/new_trip/pic/")).url();
			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10 * 1000);
			conn.setConnectTimeout(10 * 1000);
			conn.setDoInput(true); // 允许输入流
			conn.setDoOutput(true); // 允许输出流
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST"); // 请求方式
			conn.setRequestProperty("Charset", "utf-8");
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE
					+ ";boundary=" + BOUNDARY);
			
			// Reads the stored cookies and joins them as "a=1; b=2" into a single Cookie header.
			// An empty store sends an empty header value.
			PersistentCookieStore pcs = new PersistentCookieStore(context);
	        StringBuffer cookieResult = new StringBuffer();
	        for (HttpCookie cookie : pcs.getCookies()) {
	            // Each cookie is sent as name=value, and entries are joined by semicolons.
	            if (cookieResult.length() > 0) {
	                cookieResult.append("; ");
	            }
	            cookieResult.append(cookie.getName() + "=" + cookie.getValue());
	        }
	        conn.setRequestProperty("Cookie", cookieResult.toString());
			
			// With a null file nothing is written and no request is made, and the method returns
			// null.
			if (file != null) {
				OutputStream outstream = conn.getOutputStream();
				
				DataOutputStream dos = new DataOutputStream(outstream);

				//开始
				StringBuffer strBuf = new StringBuffer();
				// Part header: the boundary line, the Content-Disposition line with the file name,
				// the Content-Type line, then a blank line that ends the headers.
				strBuf.append(PREFIX).append(BOUNDARY).append(LINE_END);
				strBuf.append("Content-Disposition: form-data; name=\"photo\"; filename=\""
						+ file.getName() + "\"" + LINE_END);
				strBuf.append(
						"Content-Type: application/octet-stream "
								+ "; charset=" + "utf-8" + LINE_END)
						.append(LINE_END);

				dos.write(strBuf.toString().getBytes());

				// 图片本身 以字节流方式直接写进body中
				InputStream is = new FileInputStream(file);
				try {
					byte[] buffer = new byte[1024];
					int len = 0;
					// Copies the file in 1 KB chunks straight into the request body, so the file
					// is never held fully in memory.
					while ((len = is.read(buffer)) != -1) {
						if (len > 0) {
							dos.write(buffer, 0, len);
						}
					}
				} finally {
					is.close();
				}

				// The CRLF after the file bytes is required, because the next boundary has to
				// start on its own line.
				dos.write(LINE_END.getBytes());
				//加入其他参数
				
				StringBuffer targetList = new StringBuffer();
				targetList.append(PREFIX).append(BOUNDARY).append(LINE_END);
				targetList
						.append("Content-Disposition: form-data; name=\"target_list\""
								+ "\r\n");
				targetList.append("\r\n").append(target_list + "\r\n");

				dos.write(targetList.toString().getBytes());
				
				//结束 上传信息流
				
				dos.write((PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes());
				
				//  将outputstream中的数据写到server端
				dos.flush();
				// getResponseCode is what sends the request. Any status other than 200 skips
				// parsing and returns null.
				if (conn.getResponseCode() == 200) {
					InputStream responseStream = conn.getInputStream();
					String response = readStreamToString(responseStream);
					responseStream.close();
					conn.disconnect();
					try {
						if(!TextUtils.isEmpty(response)){
	    					JSONObject json = new JSONObject(response);
			    			// optInt gives 0 when "status" is absent, so a JSON body without that
			    			// key also passes this test.
			    			if(json.optInt("status") == 0){
			    				responseUrl = json.optJSONObject("data").optString("photo");
			    				return responseUrl;
			    			}
    					}
		    		} catch (JSONException e) {
		    			e.printStackTrace();
		    		}
				}
			}
			return null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * 提交七牛key和图片尺寸，返回状态，0为成功
	 * 
	 * @param qiniu_key
	 * @param context
	 * @param targetList
	 */
	public static int uploadPhotoGetStatus(String qiniu_key,Context context,String targetList,int width,int heigth){
		// Sends target_list, photo_width, photo_height and qiniu_key as text parts. This registers
		// a photo that was already stored by key instead of uploading bytes. It returns 0 only
		// when the reply has HTTP 200 and a JSON status of 0, and -1 otherwise.
		int status = -1;
		
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
		String PREFIX = "--", LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型
		
		
		URL url;
		try {
			url = ServerInterceptor.redirect(HttpUrl.parse("https://api.service.example/v2/new_trip/pic/")).url();
			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10 * 1000);
			conn.setConnectTimeout(10 * 1000);
			conn.setDoInput(true); // 允许输入流
			conn.setDoOutput(true); // 允许输出流
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST"); // 请求方式
			conn.setRequestProperty("Charset", "utf-8");
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE
					+ ";boundary=" + BOUNDARY);
			// This request authenticates with the value from ConfigSharePreference in an
			// Authorization header, not with the cookie store that the other two upload methods
			// use.
			conn.setRequestProperty("Authorization", ConfigSharePreference.getInstance().getCookie());

			OutputStream outstream = conn.getOutputStream();
				
			// 首先组拼文本类型的参数
				
			DataOutputStream dos = new DataOutputStream(outstream);

			// This CRLF comes before the first boundary. Multipart parsers treat text before the
			// first boundary as preamble and ignore it.
			dos.write(LINE_END.getBytes());
			
				//加入其他参数
				
			StringBuffer targetListBuf = new StringBuffer();
			targetListBuf.append(PREFIX).append(BOUNDARY).append(LINE_END);
			targetListBuf
						.append("Content-Disposition: form-data; name=\"target_list\""
								+ "\r\n");
			targetListBuf.append("\r\n").append(targetList + "\r\n");

			dos.write(targetListBuf.toString().getBytes());
				
				//加入其他参数
				
			StringBuffer widthBuf = new StringBuffer();
			widthBuf.append(PREFIX).append(BOUNDARY).append(LINE_END);
			widthBuf
						.append("Content-Disposition: form-data; name=\"photo_width\""
								+ "\r\n");
			widthBuf.append("\r\n").append(width + "\r\n");

			dos.write(widthBuf.toString().getBytes());
			
			//加入其他参数
			
			StringBuffer heightBuf = new StringBuffer();
			heightBuf.append(PREFIX).append(BOUNDARY).append(LINE_END);
			heightBuf
						.append("Content-Disposition: form-data; name=\"photo_height\""
								+ "\r\n");
			heightBuf.append("\r\n").append(heigth + "\r\n");

			dos.write(heightBuf.toString().getBytes());
				
			StringBuffer qiniuKeyBuf = new StringBuffer();
			qiniuKeyBuf.append(PREFIX).append(BOUNDARY).append(LINE_END);
			qiniuKeyBuf
						.append("Content-Disposition: form-data; name=\"qiniu_key\""
								+ "\r\n");
			qiniuKeyBuf.append("\r\n").append(qiniu_key + "\r\n");

			dos.write(qiniuKeyBuf.toString().getBytes());
				
			// The closing boundary ends with "--", which marks the end of the multipart body.
			dos.write((PREFIX + BOUNDARY + PREFIX + "\r\n").getBytes());
				
				
			//结束 上传信息流
				
					
			//  将outputstream中的数据写到server端
			dos.flush();
			// Any IOException, including a failed connect or timeout, is caught below and gives
			// -1.
			if (conn.getResponseCode() == 200) {
				InputStream responseStream = conn.getInputStream();
				String response = readStreamToString(responseStream);
				responseStream.close();
				conn.disconnect();
				try {
					if(!TextUtils.isEmpty(response)){
    					JSONObject json = new JSONObject(response);
		    			if(json.optInt("status") == 0){
		    				status = 0;
		    				return status;
		    			}
					}
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
			}
			return status;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
	
	/**
	 * 获取图片的url
	 * 
	 * @param qiniu_key
	 * @param target_list
	 * @return
	 */
	public static String uploadPhotoGetPhotoUrl(String qiniu_key,Context context,String target_list,int width,int heigth){

		// Sends the same fields as uploadPhotoGetStatus but authenticates with stored cookies. It
		// returns the "photo" URL from the reply's data, or null when the request or parsing
		// fails.
		String responseUrl = null;
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
		String PREFIX = "--", LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型
		
		URL url;
		try {
			url = ServerInterceptor.redirect(HttpUrl.parse("https://api.service.example/v2/new_trip/pic/")).url();
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10 * 1000);
			conn.setConnectTimeout(10 * 1000);
			conn.setDoInput(true); // 允许输入流
			conn.setDoOutput(true); // 允许输出流
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST"); // 请求方式
			conn.setRequestProperty("Charset", "utf-8");
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE
					+ ";boundary=" + BOUNDARY);

			PersistentCookieStore pcs = new PersistentCookieStore(context);
			StringBuffer cookieResult = new StringBuffer();
			for (HttpCookie cookie : pcs.getCookies()) {
				if (cookieResult.length() > 0) {
					cookieResult.append("; ");
				}
				cookieResult.append(cookie.getName() + "=" + cookie.getValue());
			}
			 
			conn.setRequestProperty("Cookie", cookieResult.toString());

			OutputStream outstream = conn.getOutputStream();

			// 首先组拼文本类型的参数

			DataOutputStream dos = new DataOutputStream(outstream);
			dos.write(LINE_END.getBytes());

			// 加入其他参数
			StringBuffer targetListBuf = new StringBuffer();
			targetListBuf.append(PREFIX).append(BOUNDARY).append(LINE_END);
			targetListBuf
					.append("Content-Disposition: form-data; name=\"target_list\""
							+ "\r\n");
			targetListBuf.append("\r\n").append(target_list + "\r\n");

			dos.write(targetListBuf.toString().getBytes());

			// 加入其他参数

			StringBuffer widthBuf = new StringBuffer();
			widthBuf.append(PREFIX).append(BOUNDARY).append(LINE_END);
			widthBuf
					.append("Content-Disposition: form-data; name=\"photo_width\""
							+ "\r\n");
			widthBuf.append("\r\n").append(width + "\r\n");

			dos.write(widthBuf.toString().getBytes());

			// 加入其他参数

			StringBuffer heightBuf = new StringBuffer();
			heightBuf.append(PREFIX).append(BOUNDARY).append(LINE_END);
			heightBuf
					.append("Content-Disposition: form-data; name=\"photo_height\""
							+ "\r\n");
			heightBuf.append("\r\n").append(heigth + "\r\n");

			dos.write(heightBuf.toString().getBytes());

			StringBuffer qiniuKeyBuf = new StringBuffer();
			qiniuKeyBuf.append(PREFIX).append(BOUNDARY).append(LINE_END);
			qiniuKeyBuf
					.append("Content-Disposition: form-data; name=\"qiniu_key\""
							+ "\r\n");
			qiniuKeyBuf.append("\r\n").append(qiniu_key + "\r\n");

			dos.write(qiniuKeyBuf.toString().getBytes());

			dos.write((PREFIX + BOUNDARY + PREFIX + "\r\n").getBytes());

			// 结束 上传信息流

			// 将outputstream中的数据写到server端
			dos.flush();
			if (conn.getResponseCode() == 200) {
				InputStream responseStream = conn.getInputStream();
				String response = readStreamToString(responseStream);
				responseStream.close();
				conn.disconnect();
				try {
					if (!TextUtils.isEmpty(response)) {
						JSONObject json = new JSONObject(response);
						if (json.optInt("status") == 0) {
							responseUrl = json.optJSONObject("data").optString("photo");
							return responseUrl;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Still null here unless the success branch above already returned.
		return responseUrl;
	
	}
	
	
	
	/**
	 * 上传七牛
	 * @param putKey
	 * @param uptoken
	 */
	public static void uploadToQiniu(String putKey,String uptoken,String saveFilePath,UpCompletionHandler handler){
		// Passes the local file, key and token to the shared UploadManager from QiNiuUploadManger,
		// with no extra upload options. The result is reported through handler, not returned.
		QiNiuUploadManger.getInstance().getUploadManager().put(putKey, saveFilePath, uptoken, handler, null);
	}
	
	/**
	 * Reads the stream to its end into memory and decodes it with the platform default charset. A
	 * read error gives an empty string. The caller closes the stream.
	 */
	private static String readStreamToString(InputStream inputStream) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count = 0;
		try {
			while ((count = inputStream.read(buffer)) != -1) {
				bos.write(buffer, 0, count);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
		return new String(bos.toByteArray());
	}
	
	/** 
	 * 保存方法 
	 */  
	public static String saveBitmapToStorage(Bitmap bitmap) {  
		
		// A null bitmap gives an empty string, while unmounted storage gives null, so callers can
		// tell the two cases apart.
		if (bitmap == null) {
			return "";
		}
		
	    //判断sdcard是否挂载  
		if (Environment.getExternalStorageState().equals(  
		                Environment.MEDIA_MOUNTED)) {  
		   // The cover directory is created on first use.
		   File file = PathUtility.getVideoCoverDir();
		   if(!file.exists()){
			   file.mkdirs();
		   }
		   
		   long dataTake = System.currentTimeMillis();
		   // The name comes from the current time in milliseconds, so two saves in the same
		   // millisecond write to the same file.
		   File jpegFile = new File(file, dataTake + ".jpg");     
		   FileOutputStream outStream = null;  			
			try {
				outStream = new FileOutputStream(jpegFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream); 
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			try {
				if (outStream != null) {
					outStream.flush();
					outStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		   return jpegFile.getPath();
		}else{
			return null;
		}
	}  
	
	/**
	 * 保存本地视频的一帧图片
	 * @param srcPath
	 * @return
	 */
	public static String saveVideoFrame(String srcPath){
		// Takes a frame from the video and saves it as a JPEG through saveBitmapToStorage,
		// returning the same path, empty string or null.
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();        
		try   
		{   
		    retriever.setDataSource(srcPath);   
		    // With no time argument, getFrameAtTime picks a representative frame. For an
		    // unreadable source the exception is swallowed and bitmap stays null, which leads to
		    // an empty-string result.
		    bitmap = retriever.getFrameAtTime();   
		}   
		catch(IllegalArgumentException ex)   
		{   
		    // Assume this is a corrupt video file 
		}   
		catch (RuntimeException ex)   
		{   
		    // Assume this is a corrupt video file.   
		}   
		finally {   
		    try  
		    {   
		        // release runs on every path so the native retriever resources are freed even
		        // after a failure.
		        retriever.release();   
		    }   
		    catch (RuntimeException | IOException ex)   
		    {   
		           // Ignore failures while cleaning up.   
		    }  
			
		} 

	    return saveBitmapToStorage(bitmap);
	}
	
	
	/**
	 * 获取视频的时长单位秒
	 * @param resource 视频的路径
	 * @return 转换成单位s
	 */
	public static int getVideoDurationSeconds(String resource){
		// Reads METADATA_KEY_DURATION in milliseconds and returns whole seconds, dropping the
		// remainder.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();        
		try   
		{   
		    retriever.setDataSource(resource);   
		    String duration=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		    // For 90500 ms this returns 90. A missing duration makes parseInt throw
		    // NumberFormatException, which is a RuntimeException, so the method returns 0.
		    return Integer.parseInt(duration)/1000;
		}   
		catch(RuntimeException ex)   
		{   
		    ex.printStackTrace();
		    return 0;
		}   
		finally
		{
		    try
		    {
		        retriever.release();
		    }
		    catch (RuntimeException | IOException ex)
		    {
		        // Ignore failures while cleaning up.
		    }
		}
	}
	
	/**
	 * 格式化时间
	 * @param second
	 * @return
	 */
	public static String formatDuration(int second){
		// Formats seconds as a zero-padded mm:ss string. For 125 this gives "02:05", and for 3599
		// it gives "59:59".
		StringBuilder formatDuration = new StringBuilder();
		
		int min = second/60;
		int sed = second%60;
		String formatMin = min >= 10 ? (min+"") : "0" + min;
		String foramtSed = sed >= 10 ? (sed+"") : "0" + sed;
		
		// From 3600 seconds up, min is 60 or more and the result is null, because hours are not
		// shown.
		if(min < 60){
			formatDuration.append(formatMin).append(":").append(foramtSed);
		}else{
			formatDuration = null;
		}
		return formatDuration == null ? null : formatDuration.toString();
	}
	
	/**
	 * 通过视频生成图片
	 * @param videoPath 地址
	 * @param width 宽
	 * @param height 高
	 * @return
	 */
	public static Bitmap createVideoThumbnail(String videoPath, int width, int height){
		
		Bitmap bitmap = null;

        // MINI_KIND asks the platform for a small thumbnail. The center crop to the requested
        // width and height happens in the next step.
        bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        
        // extractThumbnail center-crops and scales to exactly width by height.
        // OPTIONS_RECYCLE_INPUT frees the intermediate frame.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
        		ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	
		return bitmap;
	} 

	
	/**
	 * Copies src into dst byte for byte in 1 KB chunks, overwriting dst. I/O errors are swallowed,
	 * so a failed copy can leave dst partly written with no sign to the caller.
	 */
	public static void copyFile(File src,File dst){
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try {
			inStream = new FileInputStream(src);
			outStream = new FileOutputStream(dst);
			int byteread = 0; // 读取的字节数
			byte[] buffer = new byte[1024];
			// read returns -1 at the end, and the loop stops on any value that is not positive.
			while ((byteread = inStream.read(buffer)) > 0) {
				outStream.write(buffer, 0, byteread);
			}
		} catch (IOException e) {
		} finally{
			try {
				if(inStream!=null)
					inStream.close();
				if(outStream!=null)
					outStream.close();
			} catch (IOException e) {
			}
		}
	}
}

/*
 * Writes byte arrays to files and copies the bundled city database asset out to external storage.
 * Both helpers leave an existing target file untouched. After an IOException they delete the
 * partial output and report the error only by printing a stack trace.
 */
package com.oblarel.utility;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageUtil
{
    /**
     * Initialising this field calls PathUtility.getDbDir, which creates the .db directory when the
     * class loads.
     */
    public final static String cityDirPath = PathUtility.getDbDir().getPath() + "/city";
    public static final String cityDbPath = cityDirPath + File.separator + "country_province_city.db";
    
    public static void writeBytesToFile(byte[] result, String path)
    {
        File fl = new File(path);
        FileOutputStream fio = null;
        try
        {
            // An existing file is never overwritten, and the call does nothing in that case.
            if(!fl.exists())
            {
                fio = new FileOutputStream(path);
            
                fio.write(result);
                fio.flush();
                fio.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            if(fio != null)
            {
                try
                {
                    fio.close();
                }
                catch(IOException ce)
                {
                    ce.printStackTrace();
                }
                // The delete runs only when the stream was opened, so a failure before opening
                // leaves any file alone.
                fl.delete();
            }
        }
    }
    
    public static void copyCityDataToSdcard(Context context)
    {
        InputStream in = null;
        FileOutputStream fos = null;
        File f = new File(cityDbPath);
        if(!f.exists())
        {
            // A plain mkdir is enough because the parent .db directory was already created while
            // cityDirPath was initialised.
            new File(cityDirPath).mkdir();
            
            try
            {
                in = context.getAssets().open("country_province_city.db");
                fos = new FileOutputStream(f);
                byte[] buffer = new byte[1024];
                // Copies in 1024-byte chunks until read returns -1. A 2500-byte asset is written
                // as 1024, 1024 and 452 bytes.
                while(true)
                {
                    int len = in.read(buffer);
                    if(len > 0)
                    {
                        fos.write(buffer, 0, len);
                    }
                    else
                    {
                        break;
                    }
                }
                fos.flush();
                fos.close();
                in.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
                // remove the partially written file.
                f.delete();
            }
            finally
            {
                if(fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch(IOException e)
                    {
                        
                        e.printStackTrace();
                    }
                }
                if(in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch(IOException e)
                    {
                        
                        e.printStackTrace();
                    }
                }
                
            }
        }
    }
}

/*
 * Records the thread that called Init and whether the process name marks the upload process. Until
 * Init runs, isMainProcess returns false.
 */
package com.oblarel.utility;

public class RuntimeCheck {
    private static Thread mainThread = null;
    private static boolean mainProcess = false;
    private static boolean uploadProcess = false;

    public static String uploadSpotProcessSuffix = ":uploadspot";


    public static void Init(String processName)
    {
        mainThread = Thread.currentThread();

        // Any name containing ":uploadspot" counts as the upload process; every other name counts
        // as the main process.
        if(processName.contains(uploadSpotProcessSuffix))
        {
            uploadProcess = true;
        }
        else
        {
            mainProcess = true;
        }
    }

    public static boolean isMainProcess()
    {
        return mainProcess;
    }
}

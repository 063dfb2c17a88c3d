package com.oblarel.net.bean;

/**
 * The newest app version, its download URL and the update prompt.
 */
public class NetVersion {
    public String new_version;
    public String duration;
    public String download_url;
    public String prompt;
    public boolean isForceUpdate;
}

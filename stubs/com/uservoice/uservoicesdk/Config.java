package com.uservoice.uservoicesdk;

/** Stand-in for the UserVoice SDK's Config (SDK not served): holds the feedback site. */
public class Config {
    private final String site;

    public Config(String site) { this.site = site; }

    public String getSite() { return site; }
}

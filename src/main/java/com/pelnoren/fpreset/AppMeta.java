/*
 * Holds fixed constants: an app key, the author credit shown on the About screen, and the outbound
 * links its rows open through ACTION_VIEW.
 */
package com.pelnoren.fpreset;

/** 应用元信息：应用 key、作者与各外链。 */
public final class AppMeta {
    private AppMeta() {}

    public static final String KEY = "fpreset";
    public static final String AUTHOR = "Sample Dev × DeepSeek";
    public static final String AUTHOR_URL = "https://www.author.example/";
    public static final String REPO_URL = "https://repo.example/sample-dev/fpreset";
    public static final String BLOG_URL = "https://www.author.example/the-fingerprint-did-not-change/";
    public static final String MORE_URL = "https://www.author.example/apps/";
    /** Release record that Updater reads; the preference "update_url" takes its place when set. */
    public static final String UPDATE_URL = "https://www.author.example/apps/" + KEY + "/release.json";
}

/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.conf;

/** The server's settings: the feed file named by the system property search.feed, if any. */
public class Configuration {
    private final String feedPath = System.getProperty("search.feed");

    public String getFeedPath() {
        return feedPath;
    }
}

/* In-memory stand-in for the search server's client class, for running this project without the server. */
package com.zhongsou.search.core.net.control;

public class IndexConn extends BaseConn {
}

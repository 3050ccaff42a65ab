// Stand-in for the Baidu search SDK's PoiDetailResult (never delivered by this stand-in).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}

// Stand-in for the Baidu Map SDK 2: a search result type (parameter type only, never delivered).
package com.baidu.mapapi.search;

public class MKPoiResult {
}

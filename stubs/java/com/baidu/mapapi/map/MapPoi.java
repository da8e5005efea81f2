// Stand-in for the Baidu Map SDK 2: a map point of interest (parameter type only).
package com.baidu.mapapi.map;

public class MapPoi {
}

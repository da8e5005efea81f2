// Stand-in for the Baidu Map SDK 2: base type of the layers kept by MapView.getOverlays().
package com.baidu.mapapi.map;

public abstract class Overlay {
}

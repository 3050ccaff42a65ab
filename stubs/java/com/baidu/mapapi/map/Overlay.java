// Stand-in for the Baidu map SDK's Overlay: an object kept on the map.
package com.baidu.mapapi.map;

public abstract class Overlay {

    int zIndex;
}

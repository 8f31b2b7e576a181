// Stand-in for the map SDK's OverlayOptions: the base of things that can be put on the map; not the real SDK.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}

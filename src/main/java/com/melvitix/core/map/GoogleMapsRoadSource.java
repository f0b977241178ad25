/*
 * Road-layer tile source built by MapSourceSelectListener. It covers zoom 1 to 20 with 256-pixel
 * tiles and appends x, y and z query parameters to the base URL.
 */
package com.melvitix.core.map;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

final class GoogleMapsRoadSource extends OnlineTileSourceBase
{

    final MapSourceSelectListener listener;

    GoogleMapsRoadSource(MapSourceSelectListener mapSourceSelectListener, String name, org.osmdroid.ResourceProxy.string resourceId, String imageFilenameEnding, String... baseUrl)
    {
        super(name, resourceId, 1, 20, 256, imageFilenameEnding, baseUrl);
        listener = mapSourceSelectListener;
    }

    public final String getTileURLString(MapTile maptile)
    {
        // Tile x=3, y=5 at zoom 4 yields the base URL followed by &x=3&y=5&z=4. The layer choice
        // is carried only by the base URL.
        return (new StringBuilder(String.valueOf(getBaseUrl()))).append("&x=")
                .append(maptile.getX()).append("&y=").append(maptile.getY())
                .append("&z=").append(maptile.getZoomLevel()).toString();
    }

}

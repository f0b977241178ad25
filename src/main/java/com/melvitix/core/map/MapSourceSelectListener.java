/*
 * Switches the map's tile layer by spinner position: 0 is road, 1 satellite and 2 hybrid. Each
 * layer's base URL is the configured tile URL plus layer parameters. Each case also turns on
 * network tile loading. Positions outside 0 to 2 leave the map unchanged.
 */
package com.melvitix.core.map;

import android.view.View;
import android.widget.AdapterView;

import com.melvitix.config.ConfigReader;

/**
 * 地图布局来源选择监听
 */
final class MapSourceSelectListener
  implements android.widget.AdapterView.OnItemSelectedListener
{

  final BankMapActivity activity;

  MapSourceSelectListener(BankMapActivity mapActivity)
  {
    activity = mapActivity;
  }

  public final void onItemSelected(AdapterView adapterview, View view, int position, long id)
  {
    switch (position)
    {
    default:
      break;

    case 0:
      // The parameters are joined to the configured tile URL with no separator, so that value must
      // end in its own '?' or '&'.
      activity.mapView.setTileSource(new GoogleMapsRoadSource(this, "Google Maps0", org.osmdroid.ResourceProxy.string.unknown, ".png", new String[] {
          ConfigReader.getUrlMapTiles() + "v=w2.97&hl=zh-CN&gl=cn&src=app"
      }));
      // Only the road layer puts the my-location marker back. It updates the marker with the
      // stored item and adds the overlay to the list, and only when a location is known.
      if (activity.hasLocation)
      {
        activity.myLocationOverlay.updateLocationItem(activity.myLocationItem);
        activity.overlays.add(activity.myLocationOverlay);
      }
      activity.mapView.setUseDataConnection(true);
      break;

    case 1:
      activity.mapView.setTileSource(new GoogleMapsSatelliteSource(this, "Google Maps2", org.osmdroid.ResourceProxy.string.unknown, ".png", new String[] {
          ConfigReader.getUrlMapTiles() + "lyrs=s&hl=zh-CN&gl=cn&src=app"
      }));
      activity.mapView.setUseDataConnection(true);
      break;

    case 2:
      activity.mapView.setTileSource(new GoogleMapsHybridSource(this, "Google Maps1", org.osmdroid.ResourceProxy.string.unknown, ".png", new String[] {
          ConfigReader.getUrlMapTiles() + "lyrs=h&hl=zh-CN&gl=cn&src=app"
      }));
      activity.mapView.setUseDataConnection(true);
      break;
    }
  }

  public final void onNothingSelected(AdapterView adapterview)
  {
  }

}

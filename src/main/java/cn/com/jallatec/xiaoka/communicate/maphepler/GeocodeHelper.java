/*
 * Starts reverse-geocoding lookups through the AMap search service, handing results only to the
 * listener the caller passes in; getInstance lazily creates the one shared helper.
 */
package cn.com.jallatec.xiaoka.communicate.maphepler;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;

public class GeocodeHelper {

    private GeocodeSearch geocoderSearch;
   public static GeocodeHelper mGeocodeHelper;
    private GeocodeHelper(){

    }
    public static GeocodeHelper getInstance(){
        if(mGeocodeHelper==null){
            mGeocodeHelper = new GeocodeHelper();
        }
        return mGeocodeHelper;

    }
    public void geoSearch(Context context, LatLonPoint mLatLonPoint, GeocodeSearch.OnGeocodeSearchListener mOnGeocodeSearchListener){
        // A new search object replaces the field on every call, so each query reports to the
        // listener passed with it.
        geocoderSearch = new GeocodeSearch(context);
        geocoderSearch.setOnGeocodeSearchListener(mOnGeocodeSearchListener);
        // 200f is the search radius around the point; the third argument gives the point's
        // coordinate type.
        RegeocodeQuery query = new RegeocodeQuery(mLatLonPoint, 200f, "autonavi");
        geocoderSearch.getFromLocationAsyn(query);
    }

}

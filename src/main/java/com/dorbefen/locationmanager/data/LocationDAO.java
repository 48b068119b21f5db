/*
 * Defines the operations on recorded locations as a store-independent interface; it takes
 * locations either as TSLocation or as JSON and reads them back as LocationModel.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

import java.util.List;

/**
 * The store of recorded locations.
 */
public interface LocationDAO {
    List<LocationModel> all();
    List<LocationModel> allWithLocking(Integer batchSize);
    LocationModel first();
    boolean unlock(LocationModel location);
    boolean unlock(List<LocationModel> locations);
    boolean unlock();
    boolean persist(TSLocation location);
    boolean persist(JSONObject location);
    void prune(int days);
    boolean destroy(LocationModel location);
    void destroyAll(List<LocationModel> locations);
    boolean clear();
    int count();
    void close();
}

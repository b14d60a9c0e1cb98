/*
 * Collects received position packets for one file, keyed by a packet index string, and keeps a
 * separate list of the indexes received so far, with no repeats. Packets are added one at a time
 * or as a whole map. clear empties both collections so the holder can be reused.
 */
package com.zalvelio.sportwatch.ble.protocol.action.gps.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FileGpsLocusHolder {

    private FileGpsSummaryHolder fileNameHolder;//时间对应的名字
    /**
     * A repeated index replaces the earlier entity in this map, while revicePackage keeps only its
     * first occurrence. As long as both are changed only through addSinglePackage and clear, the
     * list size equals the map size.
     */
    private HashMap<String, GpsDataEntity> reviceMap = new HashMap<>();
    private List<String> revicePackage = new ArrayList<>();

    private void addRevicePackage(String index) {
        if (!revicePackage.contains(index)) {
            revicePackage.add(index);
        }
    }

    public FileGpsSummaryHolder getFileGpsSummaryHolder() {
        return fileNameHolder;
    }

    public void setFileGpsSummaryHolder(FileGpsSummaryHolder fileNameHolder) {
        this.fileNameHolder = fileNameHolder;
    }

    public void clear() {
        reviceMap.clear();
        revicePackage.clear();
    }

    public HashMap<String, GpsDataEntity> getReviceMap() {
        return reviceMap;
    }

    public List<String> getRevicePackage() {
        return revicePackage;
    }

    public void addSinglePackage(String index, GpsDataEntity entity) {
        reviceMap.put(index, entity);
        if (!revicePackage.contains(index)) {
            revicePackage.add(index);
        }
    }

    public void addMulitePackage(HashMap<String, GpsDataEntity> packageMap) {
        if (packageMap != null) {
            Set<String> set = packageMap.keySet();
            // Iterates in HashMap key order, so indexes are appended to revicePackage in no
            // defined order, not in numeric order.
            for (String index : set) {
                addSinglePackage(index, packageMap.get(index));
            }
        }
    }
}

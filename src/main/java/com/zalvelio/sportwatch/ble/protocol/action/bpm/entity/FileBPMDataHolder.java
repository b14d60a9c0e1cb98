/*
 * Collects heart-rate data received in numbered packages: each package key maps to its value list,
 * while a separate list records the order keys arrived, without duplicates. Hourly values go to
 * their own list. clear() empties all three collections but keeps the file name holder.
 */
package com.zalvelio.sportwatch.ble.protocol.action.bpm.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileBPMDataHolder {
    private FileBPMNameHolder fileNameHolder;
    /**
     * Re-adding a key replaces its list here but keeps its first position in revicePackage.
     */
    private HashMap<String, List<Integer>> reviceMap = new HashMap<>();
    private List<String> revicePackage = new ArrayList<>();
    private List<Integer> hourBpmList = new ArrayList<>();

    private void addRevicePackage(String key) {
        if(!revicePackage.contains(key)) {
            revicePackage.add(key);
        }
    }

    public static boolean isValidBPM(int bpm) {
        // Accepts 30 to 220 inclusive: 30 and 220 pass, while 29 and 221 fail.
        return !(bpm <30 || bpm> 220);
    }
    public List<Integer> getHourBpmList() {
        return hourBpmList;
    }
    public void addSingleDayHour(int bpm) {
        // No range check is applied here.
        hourBpmList.add(bpm);
    }
    public FileBPMNameHolder getFileNameHolder() {
        return fileNameHolder;
    }

    public void setFileNameHolder(FileBPMNameHolder fileNameHolder) {
        this.fileNameHolder = fileNameHolder;
    }

    public void clear(){
        reviceMap.clear();
        revicePackage.clear();
        hourBpmList.clear();
    }

    public HashMap<String, List<Integer>> getReviceMap() {
        return reviceMap;
    }

    public  List<String> getRevicePackage() {
        return revicePackage;
    }

    public boolean containPackageNo(String packageNo) {
        return revicePackage.contains(packageNo);
    }

	public void addSinglePackage(String packageNo, List<Integer> list){
        reviceMap.put(packageNo, list);
        addRevicePackage(packageNo);
    }

    public void addMulitePackage(HashMap<String, List<Integer>> map) {
        // A null map is ignored; each entry goes through addSinglePackage, so keys are recorded in
        // the given map's iteration order.
        if(map != null){
            for(String key: map.keySet()){
                addSinglePackage(key, map.get(key));
            }
        }
    }

}

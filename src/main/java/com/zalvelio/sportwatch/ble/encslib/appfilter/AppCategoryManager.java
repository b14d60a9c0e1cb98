/*
 * Keeps a fixed, lazily created table from package name to Attribute, filled in the constructor,
 * and answers whether a package is listed and which category ID it carries.
 */
package com.zalvelio.sportwatch.ble.encslib.appfilter;

import android.content.Context;

import com.zalvelio.sportwatch.ble.encslib.entity.Attribute;

import java.util.HashMap;

public class AppCategoryManager {
    private static AppCategoryManager instance;
    /**
     * Keyed by the same package name that is stored inside each Attribute.
     */
    private HashMap<String, Attribute> attributes=new HashMap<>();

    private AppCategoryManager(){
        attributes.put("com.tencent.mobileqq",new Attribute("com.tencent.mobileqq",3,2));
        attributes.put("com.tencent.mm",new Attribute("com.tencent.mm",5,2));
    }

    public static AppCategoryManager getInstance(){
        if(instance==null){
            instance=new AppCategoryManager();
        }
        return instance;
    }

    public void init(Context context){
    }

    public boolean isListed(String packageName){
        return attributes.containsKey(packageName);
    }

    /**
     * Unlisted packages get 0. For example, a name not in the table returns 0 instead of reaching
     * get on a missing entry.
     */
    public int getCategoryId(String packageName){
        if(attributes.containsKey(packageName)){
            return attributes.get(packageName).getCategoryID();
        }else {
            return 0;
        }
    }
}

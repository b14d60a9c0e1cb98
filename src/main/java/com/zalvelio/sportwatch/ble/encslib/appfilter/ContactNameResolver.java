/*
 * Builds an in-memory map from each contact's display name to that contact's phone numbers, then
 * finds a name from an incoming number. init must run first: it stores the application context and
 * starts a background thread that reads the contacts provider. Until that thread finishes,
 * getNameByNumber may see an empty or partly filled map. The concurrent map lets the loader write
 * while callers read.
 */
package com.zalvelio.sportwatch.ble.encslib.appfilter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.zalvelio.sportwatch.ble.util.InnerLog;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ContactNameResolver {
    private static ContactNameResolver instance;
    private Context context;
    /**
     * Holds one entry per display name. A later contact with the same name replaces the earlier
     * contact's numbers, because put overwrites.
     */
    private ConcurrentHashMap<String,ArrayList<String>> contactNumbers=new ConcurrentHashMap<>();

    private ContactNameResolver(){}

    public static ContactNameResolver getInstance(){
        if(instance==null){
            instance=new ContactNameResolver();
        }
        return instance;
    }


    public void init(Context context){
        // Keeps the application context instead of the caller's, so the long-lived singleton holds
        // no shorter-lived component.
        this.context=context.getApplicationContext();
        new Thread(){
            @Override
            public void run() {
                loadContacts(ContactNameResolver.this.context);
            }
        }.start();
    }

    /**
     * Walks every contact, sorted by localized display name. For each contact whose
     * HAS_PHONE_NUMBER is above 0, it runs a second query for that contact's phone rows. Only
     * contacts with at least one number and a non-empty name enter the map. Any exception,
     * including one from a null cursor, is printed and ends the load; entries already stored stay
     * in the map.
     */
    private void loadContacts(Context context){
        try{
            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI, null, null,
                    null, "display_name COLLATE LOCALIZED ASC");
            if(cursor.moveToFirst()){
                // Column indexes are looked up once, before the loop, because they are the same
                // for every row.
                int idColumn=cursor.getColumnIndex(ContactsContract.Contacts._ID);
                int nameColumn= cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                do{
                    String id=cursor.getString(idColumn);
                    String displayName=cursor.getString(nameColumn);

                    int hasPhone=cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    ArrayList<String> numbers=new ArrayList<>();
                    if(hasPhone>0){
                        // Selects the phone rows whose CONTACT_ID equals this contact's _ID.
                        Cursor phoneCursor=context.getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = "+id,
                                null,
                                null);
                        if(phoneCursor.moveToFirst()){
                            do{
                                String number=phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                numbers.add(number);
                            }while(phoneCursor.moveToNext());
                        }
                        InnerLog.i("getAllContacts  disPlayName: "+displayName+", numbers :"+numbers);
                        if(numbers.size()>0&&!TextUtils.isEmpty(displayName)){
                            contactNumbers.put(displayName,numbers);
                        }
                        phoneCursor.close();
                    }

                }while(cursor.moveToNext());
            }

            cursor.close();
        }catch (Exception e ){
            e.printStackTrace();
        }

    }



    /**
     * Scans every stored number. PhoneNumberUtils.compare lets differently formatted numbers
     * match. The first match in map iteration order wins, not the sorted query order. Returns
     * "" when nothing matches.
     */
    public String getNameByNumber(String number) {
        for(String key:contactNumbers.keySet()){
            ArrayList<String> nums=contactNumbers.get(key);
            for(String num:nums){
                if(PhoneNumberUtils.compare(num,number)){
                    return key;
                }
            }
        }
        return "";
    }
}

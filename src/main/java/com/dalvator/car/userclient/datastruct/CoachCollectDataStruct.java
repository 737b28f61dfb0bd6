/*
 * Holds a saved coach and maps it to a ContentValues row whose keys match the columns of
 * coach_collection_table in DBHelper, ready for DBManager.insert or update.
 */
package com.dalvator.car.userclient.datastruct;

import android.content.ContentValues;

public class CoachCollectDataStruct {
    public long lId;
    public long lUid;
    public String strName;
    public String strPhoto;
    public String strBelongTo;
    public int iLevel;

    public CoachCollectDataStruct(long lId,
                                  long lUid,
                                  String strName,
                                  String strPhoto,
                                  String strBelongTo,
                                  int iLevel
                                  )
    {
        this.lId = lId;
        this.lUid = lUid;
        this.strName = strName;
        this.strPhoto = strPhoto;
        this.strBelongTo = strBelongTo;
        this.iLevel = iLevel;
    }

    /**
     * Builds a fresh ContentValues each call; the id key falls under the table's UNIQUE
     * constraint, so inserting the same coach twice fails the second time.
     */
    public ContentValues convertData() {
        ContentValues values = new ContentValues();
        values.put("id", lId);
        values.put("coach_uid", lUid);
        values.put("coach_name", strName);
        values.put("coach_photo", strPhoto);
        values.put("coach_belong", strBelongTo);
        values.put("coach_level", iLevel);
        return values;
    }
}

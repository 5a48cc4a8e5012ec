/*
 * Reads and writes rows of the applicence table and maps them to and from AppLicence objects. A
 * constructor flag picks one of two helpers, DBHelperConfig or DBHelper. Every method branches on
 * that flag, runs its statement on the chosen helper and closes it before returning. Text keys are
 * quoted into WHERE strings after escapeSql doubles their single quotes, while integer ids are
 * concatenated directly. Cursor reads assume the column order id, appid, apppackagename,
 * authkeyiD, licence, notBefore, notAfter.
 */
package com.alderel.umplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.alderel.umplus.model.AppLicence;

import java.util.ArrayList;
import java.util.List;

public class AppLicenceDao {
    private DBHelperConfig dbConfig;
    private DBHelper db;
    /**
     * Chosen once at construction; it decides which of the two helper fields is assigned, and the
     * other stays null for the object's lifetime.
     */
    private boolean bDbConfig = false;

    /**
     * Always uses DBHelper, because the flag is forced to false before the branch, so the
     * DBHelperConfig path cannot run here.
     */
    public AppLicenceDao(Context context) {
        bDbConfig = false;
        if(bDbConfig) {
            this.dbConfig = new DBHelperConfig(context);
        } else {
            this.db = new DBHelper(context);
        }
    }

    /**
     * Passing true sends every later call to DBHelperConfig instead of DBHelper.
     */
    public AppLicenceDao(Context context,boolean bConfig) {
        bDbConfig = bConfig;
        if(bDbConfig) {
            this.dbConfig = new DBHelperConfig(context);
        } else {
            this.db = new DBHelper(context);
        }
    }

    // Doubles single quotes so a value can be placed inside a quoted SQL literal.
    private static String escapeSql(String value) {
        // For example it's becomes it''s, which SQL reads back as it's inside quotes; null is
        // returned unchanged and then concatenates as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /*
    ** appid TEXT,apppackagename TEXT,authkeyiD TEXT,licence TEXT,notBefore TEXT,notAfter TEXT
    */
    public int addAPPLicence(AppLicence appLicence) {
        // No id is put into the values, so the new row's id is left to the table, and the long
        // returned by insert is narrowed to int.
        ContentValues values = new ContentValues();
        values.put("appid", appLicence.getAppid());
        values.put("apppackagename", appLicence.getApppackagename());
        values.put("authkeyiD", appLicence.getAuthkeyiD());
        values.put("licence", appLicence.getLicence());
        values.put("notBefore", appLicence.getNotBefore());
        values.put("notAfter", appLicence.getNotAfter());

        int id;
        if(bDbConfig) {
            id = (int) this.dbConfig.insert("applicence", values);
            this.dbConfig.close();
        } else {
            id = (int) this.db.insert("applicence", values);
            this.db.close();
        }
        return id;
    }

    public AppLicence getAppLicenceByID(int id) {
        AppLicence appLicence = null;
        Cursor result;
        if(bDbConfig) {
            result = this.dbConfig.query("applicence", "id=" + id);
        } else {
            result = this.db.query("applicence", "id=" + id);
        }
        // moveToFirst followed by isAfterLast treats an empty cursor as no match, so the method
        // returns null; if several rows match, only the first is mapped.
        result.moveToFirst();
        if(!result.isAfterLast()){
            appLicence = new AppLicence();
            appLicence.setId(result.getInt(0));
            appLicence.setAppid(result.getString(1));
            appLicence.setApppackagename(result.getString(2));
            appLicence.setAuthkeyiD(result.getString(3));
            appLicence.setLicence(result.getString(4));
            appLicence.setNotBefore(result.getString(5));
            appLicence.setNotAfter(result.getString(6));
        }
        // The cursor is closed first and then the helper; if a read above throws, neither close
        // runs.
        result.close();
        if(bDbConfig) {
            this.dbConfig.close();
        } else {
            this.db.close();
        }
        return appLicence;
    }

    public AppLicence getAppLicenceByAppID(String appID) {
        AppLicence appLicence = null;
        Cursor result;
        if(bDbConfig) {
            // For example appID it's yields the clause appid='it''s'.
            result = this.dbConfig.query("applicence", "appid=\'" + escapeSql(appID) + "\'");
        } else {
            result = this.db.query("applicence", "appid=\'" + escapeSql(appID) + "\'");
        }
        result.moveToFirst();
        if(!result.isAfterLast()){
            appLicence = new AppLicence();
            appLicence.setId(result.getInt(0));
            appLicence.setAppid(result.getString(1));
            appLicence.setApppackagename(result.getString(2));
            appLicence.setAuthkeyiD(result.getString(3));
            appLicence.setLicence(result.getString(4));
            appLicence.setNotBefore(result.getString(5));
            appLicence.setNotAfter(result.getString(6));
        }
        result.close();
        if(bDbConfig) {
            this.dbConfig.close();
        } else {
            this.db.close();
        }
        return appLicence;
    }

    /**
     * The delete targets every row whose appid matches, not just the first.
     */
    public void deleteAppLicenceByAppID(String appID) {
        if(bDbConfig) {
            this.dbConfig.delete("applicence","appid=\'" + escapeSql(appID) + "\'");
            this.dbConfig.close();
        } else {
            this.db.delete("applicence","appid=\'" + escapeSql(appID) + "\'");
            this.db.close();
        }
    }

    public void updateAppLicence(AppLicence licence) {
        ContentValues values = new ContentValues();
        values.put("appid", licence.getAppid());
        values.put("apppackagename", licence.getApppackagename());
        values.put("authkeyiD", licence.getAuthkeyiD());
        values.put("licence", licence.getLicence());
        values.put("notBefore", licence.getNotBefore());
        values.put("notAfter", licence.getNotAfter());
        if(bDbConfig) {
            // The row is found by licence.getId(), so the object must carry the id read from the
            // table; all six text columns are overwritten, with null for any unset field.
            this.dbConfig.update("applicence",values,"id=" + licence.getId());
            this.dbConfig.close();
        } else {
            this.db.update("applicence",values,"id=" + licence.getId());
            this.db.close();
        }
    }

    /**
     * Maps every returned row into a list but returns only the first; with no rows it returns the
     * blank AppLicence created above instead of null, so a null check cannot detect an empty
     * table.
     */
    public AppLicence queryAppLicence() {
        List<AppLicence> appliences = new ArrayList<AppLicence>();
        AppLicence applience = new AppLicence();
        Cursor result;
        if(bDbConfig) {
            result = this.dbConfig.query("applicence","");
        } else {
            result = this.db.query("applicence","");
        }
        result.moveToFirst();
        while(!result.isAfterLast()) {
            applience = new AppLicence();
            applience.setId(result.getInt(0));
            applience.setAppid(result.getString(1));
            applience.setApppackagename(result.getString(2));
            applience.setAuthkeyiD(result.getString(3));
            applience.setLicence(result.getString(4));
            applience.setNotBefore(result.getString(5));
            applience.setNotAfter(result.getString(6));
            appliences.add(applience);
            result.moveToNext();
        }
        result.close();
        if(bDbConfig) {
            this.dbConfig.close();
        } else {
            this.db.close();
        }
        if (appliences.size() > 0) {
            applience = appliences.get(0);
        }
        return applience;
    }

    public int getCount() {
        Cursor result;
        int count = 0;
        if(bDbConfig) {
            // count(*) yields a single row, so the count is read from column 0, and the
            // isAfterLast guard keeps the default 0 only if no row comes back.
            result = this.dbConfig.rawQuery("select count(*) from applicence",null);
        } else {
            result = this.db.rawQuery("select count(*) from applicence",null);
        }
        result.moveToFirst();
        if(!result.isAfterLast()){
            count = result.getInt(0);
        }
        result.close();
        if(bDbConfig) {
            this.dbConfig.close();
        } else {
            this.db.close();
        }

        return count;
    }
}

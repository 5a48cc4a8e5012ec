/*
 * Reads and writes rows of the "orginfo" table, copying each row to or from an OrgInfo object
 * across twenty-two columns. Every operation goes through one of two database helpers, chosen once
 * in the constructor by the bDbConfig flag. Each method closes that helper before it returns, so
 * callers never close anything themselves. Writes fill a ContentValues map. Lookups build a WHERE
 * text from an int id, or from a string passed through sqlQuote, and copy cursor columns by
 * position into new OrgInfo objects. Single-record lookups return null when nothing matches, while
 * list lookups return an empty list.
 */
package com.alderel.umplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.alderel.umplus.model.OrgInfo;

import java.util.ArrayList;
import java.util.List;

public class OrgInfoDao {
    /**
     * Helper used when bDbConfig is false. Each constructor sets exactly one of db and dbConfig,
     * so the other stays null for the life of the instance.
     */
    private DBHelper db;
    private DBHelperConfig dbConfig;
    /**
     * Chooses the helper for every method. It is written only in the constructors, so an instance
     * never switches between db and dbConfig after construction.
     */
    private boolean bDbConfig = false;

    public OrgInfoDao(Context context) {
        // The flag is set to false just before it is tested, so this constructor always builds a
        // DBHelper and leaves dbConfig null.
        this.bDbConfig = false;
        if (bDbConfig)
            dbConfig = new DBHelperConfig(context);
        else
            db = new DBHelper(context);
    }

    /**
     * Lets the caller pick the helper: true builds a DBHelperConfig, and false builds a DBHelper
     * exactly as the one-argument constructor does.
     */
    public OrgInfoDao(Context context, boolean bUseConfig) {
        this.bDbConfig = bUseConfig;
        if (bDbConfig)
            dbConfig = new DBHelperConfig(context);
        else
            db = new DBHelper(context);
    }

    // Quotes a value as an SQL string literal, doubling embedded quotes.
    private static String sqlQuote(String value) {
        // String.valueOf turns null into the text null, so a null argument becomes the literal
        // 'null' rather than SQL NULL. For example, it's becomes 'it''s', which keeps the
        // apostrophe inside the literal instead of ending it.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Builds one row from orginfo and hands it to the chosen helper's insert. The id column is
     * never put, so its value does not come from orginfo. The insert's long result is cast to int
     * before it is returned.
     */
    public int addOrgInfo(OrgInfo orginfo, String actUser, String actUid) {
        ContentValues values = new ContentValues();

        // The keys here must match the table's column names exactly. The same set of twenty-one
        // columns is repeated in updateOrgInfoByActName, so a new column has to be added in both
        // places.
        values.put("commonname", orginfo.getCommonName());
        values.put("papertype", orginfo.getPaperType());
        values.put("paperno", orginfo.getPaperNo());
        values.put("certification", orginfo.getCertification());
        values.put("lrname", orginfo.getLrName());
        values.put("lrpapertype", orginfo.getLrPaperType());
        values.put("lrpaperno", orginfo.getLrPaperNo());
        values.put("countryname", orginfo.getCountryName());
        values.put("provincename", orginfo.getProvinceName());
        values.put("localityname", orginfo.getLocalityName());
        values.put("creditnumber", orginfo.getCreditNumber());
        values.put("organizationcode", orginfo.getOrganizationCode());
        values.put("icregistrationnumber", orginfo.getIcRegistrationNumber());
        values.put("taxationnumber", orginfo.getTaxationNumber());
        values.put("institutionsnumber", orginfo.getInstitutionsNumber());
        values.put("insurancenumber", orginfo.getInsuranceNumber());
        values.put("organizationuid", orginfo.getOrganizationUid());
        // accountname and accountuid come from the parameters, so any account fields already set
        // on orginfo are not stored by this method.
        values.put("accountname", actUser);
        values.put("accountuid", actUid);
        values.put("phoneno", orginfo.getPhoneno());
        values.put("orgtype", orginfo.getOrgType());

        int id = 0;
        if (bDbConfig) {
            // The cast narrows the long returned by insert, so a value beyond Integer.MAX_VALUE
            // would wrap to a different int.
            id = (int) dbConfig.insert("orginfo", values);
            // The helper is closed straight after the insert, so no connection is left for the
            // caller to release.
            dbConfig.close();
        }
        else {
            id = (int) db.insert("orginfo", values);
            db.close();
        }
        return id;
    }

    /**
     * Returns the row whose id equals the argument, or null when there is none. For example, id 7
     * produces the filter id=7, and no quoting is needed because an int formats as plain digits.
     */
    public OrgInfo getOrgInfoByID(int id) {
        Cursor result = null;
        OrgInfo orginfo = null;
        if (bDbConfig) {
            result = dbConfig.query("orginfo", "id=" + id);
        }
        else {
            result = db.query("orginfo", "id=" + id);
        }
        // On an empty cursor, moveToFirst leaves the position after the last row. The isAfterLast
        // test is therefore what tells "no match" apart from "found".
        result.moveToFirst();
        if (!result.isAfterLast()) {
            orginfo = new OrgInfo();
            // Columns are read by position 0 to 21, so this mapping relies on the cursor returning
            // the table's columns in exactly this order. Adding or reordering a column shifts
            // every index after it, here and in each other reader.
            orginfo.setId(result.getInt(0));
            orginfo.setCommonName(result.getString(1));
            // Indices 2, 4, 6 and 21 are read with getInt and all others with getString. The order
            // of the setters must stay paired with these types.
            orginfo.setPaperType(result.getInt(2));
            orginfo.setPaperNo(result.getString(3));
            orginfo.setCertification(result.getInt(4));
            orginfo.setLrName(result.getString(5));
            orginfo.setLrPaperType(result.getInt(6));
            orginfo.setLrPaperNo(result.getString(7));
            orginfo.setCountryName(result.getString(8));
            orginfo.setProvinceName(result.getString(9));
            orginfo.setLocalityName(result.getString(10));
            orginfo.setCreditNumber(result.getString(11));
            orginfo.setOrganizationCode(result.getString(12));
            orginfo.setIcRegistrationNumber(result.getString(13));
            orginfo.setTaxationNumber(result.getString(14));
            orginfo.setInstitutionsNumber(result.getString(15));
            orginfo.setInsuranceNumber(result.getString(16));
            orginfo.setOrganizationUid(result.getString(17));
            orginfo.setAccountName(result.getString(18));
            orginfo.setAccountUid(result.getString(19));
            orginfo.setPhoneno(result.getString(20));
            orginfo.setOrgType(result.getInt(21));
        }
        // The cursor is closed before the helper, so neither stays open once the object has been
        // filled. Closing happens whether or not a row was found.
        result.close();
        if (bDbConfig)
            dbConfig.close();
        else
            db.close();
        return orginfo;
    }

    /**
     * Works like getOrgInfoByID but matches on commonname. If several rows share the name, only
     * the first row the cursor returns is used.
     */
    public OrgInfo getOrgInfoByCommonName(String commonName) {
        Cursor result = null;
        OrgInfo orginfo = null;
        if (bDbConfig) {
            // sqlQuote wraps the name as a string literal, so a name containing an apostrophe
            // still yields a well-formed filter.
            result = dbConfig.query("orginfo", "commonname=" + sqlQuote(commonName));
        }
        else {
            result = db.query("orginfo", "commonname=" + sqlQuote(commonName));
        }
        result.moveToFirst();
        if (!result.isAfterLast()) {
            orginfo = new OrgInfo();
            orginfo.setId(result.getInt(0));
            orginfo.setCommonName(result.getString(1));
            orginfo.setPaperType(result.getInt(2));
            orginfo.setPaperNo(result.getString(3));
            orginfo.setCertification(result.getInt(4));
            orginfo.setLrName(result.getString(5));
            orginfo.setLrPaperType(result.getInt(6));
            orginfo.setLrPaperNo(result.getString(7));
            orginfo.setCountryName(result.getString(8));
            orginfo.setProvinceName(result.getString(9));
            orginfo.setLocalityName(result.getString(10));
            orginfo.setCreditNumber(result.getString(11));
            orginfo.setOrganizationCode(result.getString(12));
            orginfo.setIcRegistrationNumber(result.getString(13));
            orginfo.setTaxationNumber(result.getString(14));
            orginfo.setInstitutionsNumber(result.getString(15));
            orginfo.setInsuranceNumber(result.getString(16));
            orginfo.setOrganizationUid(result.getString(17));
            orginfo.setAccountName(result.getString(18));
            orginfo.setAccountUid(result.getString(19));
            orginfo.setPhoneno(result.getString(20));
            orginfo.setOrgType(result.getInt(21));
        }
        result.close();
        if (bDbConfig)
            dbConfig.close();
        else
            db.close();
        return orginfo;
    }

    /**
     * Matches on the paperno column. As with the common-name lookup, duplicates are not reported:
     * the first matching row wins.
     */
    public OrgInfo getOrgInfoByPaperNo(String PaperNo) {
        Cursor result = null;
        OrgInfo orginfo = null;
        if (bDbConfig) {
            // The parameter starts with a capital letter but is an ordinary local value, quoted
            // like every other string filter.
            result = dbConfig.query("orginfo", "paperno=" + sqlQuote(PaperNo));
        }
        else {
            result = db.query("orginfo", "paperno=" + sqlQuote(PaperNo));
        }
        result.moveToFirst();
        if (!result.isAfterLast()) {
            orginfo = new OrgInfo();
            orginfo.setId(result.getInt(0));
            orginfo.setCommonName(result.getString(1));
            orginfo.setPaperType(result.getInt(2));
            orginfo.setPaperNo(result.getString(3));
            orginfo.setCertification(result.getInt(4));
            orginfo.setLrName(result.getString(5));
            orginfo.setLrPaperType(result.getInt(6));
            orginfo.setLrPaperNo(result.getString(7));
            orginfo.setCountryName(result.getString(8));
            orginfo.setProvinceName(result.getString(9));
            orginfo.setLocalityName(result.getString(10));
            orginfo.setCreditNumber(result.getString(11));
            orginfo.setOrganizationCode(result.getString(12));
            orginfo.setIcRegistrationNumber(result.getString(13));
            orginfo.setTaxationNumber(result.getString(14));
            orginfo.setInstitutionsNumber(result.getString(15));
            orginfo.setInsuranceNumber(result.getString(16));
            orginfo.setOrganizationUid(result.getString(17));
            orginfo.setAccountName(result.getString(18));
            orginfo.setAccountUid(result.getString(19));
            orginfo.setPhoneno(result.getString(20));
            orginfo.setOrgType(result.getInt(21));
        }
        result.close();
        if (bDbConfig)
            dbConfig.close();
        else
            db.close();
        return orginfo;
    }

    /**
     * Collects every row whose accountname matches. An empty result gives an empty list, never
     * null.
     */
    public List<OrgInfo> getOrgInfosByActName(String actName) {
        Cursor result = null;
        List<OrgInfo> orglist = new ArrayList<OrgInfo>();
        OrgInfo orginfo = null;
        if (bDbConfig) {
            result = dbConfig.query("orginfo", "accountname=" + sqlQuote(actName));
        }
        else {
            result = db.query("orginfo", "accountname=" + sqlQuote(actName));
        }
        // The loop starts at the first row and stops after the last, so each matching row is
        // visited exactly once. If there are no rows, the body is skipped entirely.
        for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
            // A new OrgInfo is built per row because the list stores references. Reusing one
            // object would make every entry show the last row.
            orginfo = new OrgInfo();
            orginfo.setId(result.getInt(0));
            orginfo.setCommonName(result.getString(1));
            orginfo.setPaperType(result.getInt(2));
            orginfo.setPaperNo(result.getString(3));
            orginfo.setCertification(result.getInt(4));
            orginfo.setLrName(result.getString(5));
            orginfo.setLrPaperType(result.getInt(6));
            orginfo.setLrPaperNo(result.getString(7));
            orginfo.setCountryName(result.getString(8));
            orginfo.setProvinceName(result.getString(9));
            orginfo.setLocalityName(result.getString(10));
            orginfo.setCreditNumber(result.getString(11));
            orginfo.setOrganizationCode(result.getString(12));
            orginfo.setIcRegistrationNumber(result.getString(13));
            orginfo.setTaxationNumber(result.getString(14));
            orginfo.setInstitutionsNumber(result.getString(15));
            orginfo.setInsuranceNumber(result.getString(16));
            orginfo.setOrganizationUid(result.getString(17));
            orginfo.setAccountName(result.getString(18));
            orginfo.setAccountUid(result.getString(19));
            orginfo.setPhoneno(result.getString(20));
            orginfo.setOrgType(result.getInt(21));
            orglist.add(orginfo);
        }
        // The cursor and helper are released only after the whole list is built, because the loop
        // reads from the open cursor.
        result.close();
        if (bDbConfig)
            dbConfig.close();
        else
            db.close();
        return orglist;
    }

    /**
     * Same filter as getOrgInfosByActName, but it keeps only rows whose certification column is
     * non-zero. For example, rows with certification 0, 1 and 2 yield a list holding the last two.
     */
    public List<OrgInfo> getAuthOrgInfosByActName(String actName) {
        Cursor result = null;
        List<OrgInfo> orglist = new ArrayList<OrgInfo>();
        OrgInfo orginfo = null;
        if (bDbConfig) {
            result = dbConfig.query("orginfo", "accountname=" + sqlQuote(actName));
        }
        else {
            result = db.query("orginfo", "accountname=" + sqlQuote(actName));
        }
        for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
            // Skip organisations that are not certified
            if (result.getInt(4) == 0)
                continue;
            // Reached only for rows that passed the check, so every object in the returned list
            // has a non-zero certification.
            orginfo = new OrgInfo();
            orginfo.setId(result.getInt(0));
            orginfo.setCommonName(result.getString(1));
            orginfo.setPaperType(result.getInt(2));
            orginfo.setPaperNo(result.getString(3));
            orginfo.setCertification(result.getInt(4));
            orginfo.setLrName(result.getString(5));
            orginfo.setLrPaperType(result.getInt(6));
            orginfo.setLrPaperNo(result.getString(7));
            orginfo.setCountryName(result.getString(8));
            orginfo.setProvinceName(result.getString(9));
            orginfo.setLocalityName(result.getString(10));
            orginfo.setCreditNumber(result.getString(11));
            orginfo.setOrganizationCode(result.getString(12));
            orginfo.setIcRegistrationNumber(result.getString(13));
            orginfo.setTaxationNumber(result.getString(14));
            orginfo.setInstitutionsNumber(result.getString(15));
            orginfo.setInsuranceNumber(result.getString(16));
            orginfo.setOrganizationUid(result.getString(17));
            orginfo.setAccountName(result.getString(18));
            orginfo.setAccountUid(result.getString(19));
            orginfo.setPhoneno(result.getString(20));
            orginfo.setOrgType(result.getInt(21));
            orglist.add(orginfo);
        }
        result.close();
        if (bDbConfig)
            dbConfig.close();
        else
            db.close();
        return orglist;
    }

    /**
     * Same as the account-name list but filtered on accountuid. Insert and update take name and
     * uid as separate arguments, so the two filters can select different rows.
     */
    public List<OrgInfo> getOrgInfosByActUid(String actUid) {
        Cursor result = null;
        List<OrgInfo> orglist = new ArrayList<OrgInfo>();
        OrgInfo orginfo = null;
        if (bDbConfig) {
            result = dbConfig.query("orginfo", "accountuid=" + sqlQuote(actUid));
        }
        else {
            result = db.query("orginfo", "accountuid=" + sqlQuote(actUid));
        }
        // Each matching row becomes its own OrgInfo, and the list keeps the cursor's row order.
        for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
            orginfo = new OrgInfo();
            orginfo.setId(result.getInt(0));
            orginfo.setCommonName(result.getString(1));
            orginfo.setPaperType(result.getInt(2));
            orginfo.setPaperNo(result.getString(3));
            orginfo.setCertification(result.getInt(4));
            orginfo.setLrName(result.getString(5));
            orginfo.setLrPaperType(result.getInt(6));
            orginfo.setLrPaperNo(result.getString(7));
            orginfo.setCountryName(result.getString(8));
            orginfo.setProvinceName(result.getString(9));
            orginfo.setLocalityName(result.getString(10));
            orginfo.setCreditNumber(result.getString(11));
            orginfo.setOrganizationCode(result.getString(12));
            orginfo.setIcRegistrationNumber(result.getString(13));
            orginfo.setTaxationNumber(result.getString(14));
            orginfo.setInstitutionsNumber(result.getString(15));
            orginfo.setInsuranceNumber(result.getString(16));
            orginfo.setOrganizationUid(result.getString(17));
            orginfo.setAccountName(result.getString(18));
            orginfo.setAccountUid(result.getString(19));
            orginfo.setPhoneno(result.getString(20));
            orginfo.setOrgType(result.getInt(21));
            orglist.add(orginfo);
        }
        result.close();
        if (bDbConfig)
            dbConfig.close();
        else
            db.close();
        return orglist;
    }

    /**
     * Filters on lrname, the column that index 5 copies into setLrName.
     */
    public List<OrgInfo> getOrgInfosByLRName(String lrName) {
        Cursor result = null;
        List<OrgInfo> orglist = new ArrayList<OrgInfo>();
        OrgInfo orginfo = null;
        if (bDbConfig) {
            result = dbConfig.query("orginfo", "lrname=" + sqlQuote(lrName));
        }
        else {
            result = db.query("orginfo", "lrname=" + sqlQuote(lrName));
        }
        // Several rows can share the same lrname, so all of them are returned rather than just the
        // first.
        for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
            orginfo = new OrgInfo();
            orginfo.setId(result.getInt(0));
            orginfo.setCommonName(result.getString(1));
            orginfo.setPaperType(result.getInt(2));
            orginfo.setPaperNo(result.getString(3));
            orginfo.setCertification(result.getInt(4));
            orginfo.setLrName(result.getString(5));
            orginfo.setLrPaperType(result.getInt(6));
            orginfo.setLrPaperNo(result.getString(7));
            orginfo.setCountryName(result.getString(8));
            orginfo.setProvinceName(result.getString(9));
            orginfo.setLocalityName(result.getString(10));
            orginfo.setCreditNumber(result.getString(11));
            orginfo.setOrganizationCode(result.getString(12));
            orginfo.setIcRegistrationNumber(result.getString(13));
            orginfo.setTaxationNumber(result.getString(14));
            orginfo.setInstitutionsNumber(result.getString(15));
            orginfo.setInsuranceNumber(result.getString(16));
            orginfo.setOrganizationUid(result.getString(17));
            orginfo.setAccountName(result.getString(18));
            orginfo.setAccountUid(result.getString(19));
            orginfo.setPhoneno(result.getString(20));
            orginfo.setOrgType(result.getInt(21));
            orglist.add(orginfo);
        }
        result.close();
        if (bDbConfig)
            dbConfig.close();
        else
            db.close();
        return orglist;
    }

    /**
     * The WHERE clause uses orginfo's id, not actName, so the changed row is the one with that id.
     * actName and actUid are written into accountname and accountuid. Every listed column is
     * overwritten with whatever orginfo's getters return.
     */
    public void updateOrgInfoByActName(OrgInfo orginfo, String actName, String actUid) {
        ContentValues values = new ContentValues();

        values.put("commonname", orginfo.getCommonName());
        values.put("papertype", orginfo.getPaperType());
        values.put("paperno", orginfo.getPaperNo());
        values.put("certification", orginfo.getCertification());
        values.put("lrname", orginfo.getLrName());
        values.put("lrpapertype", orginfo.getLrPaperType());
        values.put("lrpaperno", orginfo.getLrPaperNo());
        values.put("countryname", orginfo.getCountryName());
        values.put("provincename", orginfo.getProvinceName());
        values.put("localityname", orginfo.getLocalityName());
        values.put("creditnumber", orginfo.getCreditNumber());
        values.put("organizationcode", orginfo.getOrganizationCode());
        values.put("icregistrationnumber", orginfo.getIcRegistrationNumber());
        values.put("taxationnumber", orginfo.getTaxationNumber());
        values.put("institutionsnumber", orginfo.getInstitutionsNumber());
        values.put("insurancenumber", orginfo.getInsuranceNumber());
        values.put("organizationuid", orginfo.getOrganizationUid());
        // The account columns take the arguments rather than orginfo's own account fields,
        // matching the way addOrgInfo stores them.
        values.put("accountname", actName);
        values.put("accountuid", actUid);
        values.put("phoneno", orginfo.getPhoneno());
        values.put("orgtype", orginfo.getOrgType());

        if (bDbConfig) {
            // The id is concatenated as an int, so the filter is always of the form id=<digits>,
            // e.g. id=12.
            dbConfig.update("orginfo", values, "id=" + orginfo.getId());
            dbConfig.close();
        }
        else {
            db.update("orginfo", values, "id=" + orginfo.getId());
            db.close();
        }
    }

    /**
     * Removes rows whose id equals the argument; for example, 7 produces the filter id=7. The
     * helper is closed afterwards, as in every other method.
     */
    public void deleteOrgInfo(int id) {
        if (bDbConfig) {
            dbConfig.delete("orginfo", "id=" + id);
            dbConfig.close();
        }
        else {
            db.delete("orginfo", "id=" + id);
            db.close();
        }
    }

    /**
     * The filter matches every row with that commonname, not just the first as in
     * getOrgInfoByCommonName. sqlQuote keeps any apostrophe in the name inside the literal.
     */
    public void deleteOrgInfoByCommonName(String commonName) {
        if (bDbConfig) {
            dbConfig.delete("orginfo", "commonname=" + sqlQuote(commonName));
            dbConfig.close();
        }
        else {
            db.delete("orginfo", "commonname=" + sqlQuote(commonName));
            db.close();
        }
    }

}

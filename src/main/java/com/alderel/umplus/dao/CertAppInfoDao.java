/*
 * Stores and looks up rows of the certappinfo table, each linking an account name, an account uid
 * and a certificate serial to a certappinfos text. As in the other DAO, a constructor flag picks
 * DBHelperConfig or DBHelper once, and each method runs one statement on that helper and closes it
 * before returning. Lookups return the first matching row as a CertAppInfo, or null when none
 * match, reading columns in the order id, accountname, accountuid, certappinfos, certsn. Text keys
 * pass through escapeSql before they are quoted into the WHERE clause, and updates and deletes act
 * on every matching row.
 */
package com.alderel.umplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.alderel.umplus.model.CertAppInfo;

public class CertAppInfoDao {
    private DBHelperConfig dbConfig;
    private DBHelper db;
    /**
     * Fixed at construction; it selects which helper field is used, and the other stays null.
     */
    private boolean bDbConfig = false;

    /**
     * Forces the flag to false, so this constructor always opens DBHelper.
     */
    public CertAppInfoDao(Context context) {
        bDbConfig = false;
        if(bDbConfig) {
            this.dbConfig = new DBHelperConfig(context);
        } else {
            this.db = new DBHelper(context);
        }
    }

    public CertAppInfoDao(Context context,boolean bConfig) {
        bDbConfig = bConfig;
        if(bDbConfig) {
            this.dbConfig = new DBHelperConfig(context);
        } else {
            this.db = new DBHelper(context);
        }
    }

    // Doubles single quotes so a value can be placed inside a quoted SQL literal.
    private static String escapeSql(String value) {
        // A null value stays null and then concatenates into the clause as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * The parameter order differs from the column order: certAppInfo comes first here but is
     * stored in certappinfos. No id is supplied, and the long returned by insert is narrowed to
     * int.
     */
    public int addCertAppInfo(String certAppInfo, String accountName, String accountUid, String certsn) {
        ContentValues values = new ContentValues();
        values.put("accountname", accountName);
        values.put("accountuid", accountUid);
        values.put("certappinfos", certAppInfo);
        values.put("certsn", certsn);

        int id;
        if(bDbConfig) {
            id = (int) this.dbConfig.insert("certappinfo", values);
            this.dbConfig.close();
        } else {
            id = (int) this.db.insert("certappinfo", values);
            this.db.close();
        }
        return id;
    }

    public CertAppInfo getCertAppInfoByID(int id) {
        CertAppInfo certAppInfo = null;
        Cursor result;
        if(bDbConfig) {
            result = this.dbConfig.query("certappinfo","id=" + id);
        } else {
            result = this.db.query("certappinfo","id=" + id);
        }
        // An empty cursor leaves certAppInfo null, and when several rows match only the first is
        // mapped.
        result.moveToFirst();
        if(!result.isAfterLast()){
            certAppInfo = new CertAppInfo();
            certAppInfo.setId(result.getInt(0));
            certAppInfo.setAccountName(result.getString(1));
            certAppInfo.setAccountUid(result.getString(2));
            certAppInfo.setCertAppInfos(result.getString(3));
            certAppInfo.setCertSN(result.getString(4));
        }
        // The cursor is closed first and then the helper; if a read above throws, neither close
        // runs.
        result.close();
        if(bDbConfig) {
            this.dbConfig.close();
        } else {
            this.db.close();
        }
        return certAppInfo;
    }

    public CertAppInfo getCertAppInfoByActName(String accountName) {
        CertAppInfo certAppInfo = null;
        Cursor result;
        if(bDbConfig) {
            // For example accountName a'b produces the clause accountname='a''b', which SQL reads
            // back as a'b.
            result = this.dbConfig.query("certappinfo","accountname=\'" + escapeSql(accountName) + "\'");
        } else {
            result = this.db.query("certappinfo","accountname=\'" + escapeSql(accountName) + "\'");
        }
        result.moveToFirst();
        if(!result.isAfterLast()) {
            certAppInfo = new CertAppInfo();
            certAppInfo.setId(result.getInt(0));
            certAppInfo.setAccountName(result.getString(1));
            certAppInfo.setAccountUid(result.getString(2));
            certAppInfo.setCertAppInfos(result.getString(3));
            certAppInfo.setCertSN(result.getString(4));
        }
        result.close();
        if(bDbConfig) {
            this.dbConfig.close();
        } else {
            this.db.close();
        }
        return certAppInfo;
    }

    public CertAppInfo getCertAppInfoByActUid(String accountUid) {
        CertAppInfo certAppInfo = null;
        Cursor result;
        if(bDbConfig) {
            result = this.dbConfig.query("certappinfo","accountuid=\'" + escapeSql(accountUid) + "\'");
        } else {
            result = this.db.query("certappinfo","accountuid=\'" + escapeSql(accountUid) + "\'");
        }
        // Uid lookups follow the same first-row-or-null rule, so duplicate uids return only the
        // first stored row.
        result.moveToFirst();
        if(!result.isAfterLast()) {
            certAppInfo = new CertAppInfo();
            certAppInfo.setId(result.getInt(0));
            certAppInfo.setAccountName(result.getString(1));
            certAppInfo.setAccountUid(result.getString(2));
            certAppInfo.setCertAppInfos(result.getString(3));
            certAppInfo.setCertSN(result.getString(4));
        }
        result.close();
        if(bDbConfig) {
            this.dbConfig.close();
        } else {
            this.db.close();
        }
        return certAppInfo;
    }

    public CertAppInfo getCertAppInfoByCertSN(String certSN) {
        CertAppInfo certAppInfo = null;
        Cursor result;
        if(bDbConfig) {
            result = this.dbConfig.query("certappinfo","certsn=\'" + escapeSql(certSN) + "\'");
        } else {
            result = this.db.query("certappinfo","certsn=\'" + escapeSql(certSN) + "\'");
        }
        result.moveToFirst();
        if(!result.isAfterLast()) {
            certAppInfo = new CertAppInfo();
            certAppInfo.setId(result.getInt(0));
            certAppInfo.setAccountName(result.getString(1));
            certAppInfo.setAccountUid(result.getString(2));
            certAppInfo.setCertAppInfos(result.getString(3));
            certAppInfo.setCertSN(result.getString(4));
        }
        result.close();
        if(bDbConfig) {
            this.dbConfig.close();
        } else {
            this.db.close();
        }
        return certAppInfo;
    }

    /**
     * Matches only rows whose certsn is the empty string, not all rows, and returns the first of
     * them or null; rows with a null certsn do not match '' in SQL.
     */
    public CertAppInfo getAllCertAppInfo() {
        CertAppInfo certAppInfo = null;
        Cursor result;
        if(bDbConfig) {
            result = this.dbConfig.query("certappinfo","certsn=\'\'");
        } else {
            result = this.db.query("certappinfo","certsn=\'\'");
        }
        result.moveToFirst();
        if(!result.isAfterLast()) {
            certAppInfo = new CertAppInfo();
            certAppInfo.setId(result.getInt(0));
            certAppInfo.setAccountName(result.getString(1));
            certAppInfo.setAccountUid(result.getString(2));
            certAppInfo.setCertAppInfos(result.getString(3));
            certAppInfo.setCertSN(result.getString(4));
        }
        result.close();
        if(bDbConfig) {
            this.dbConfig.close();
        } else {
            this.db.close();
        }
        return certAppInfo;
    }

    /**
     * accountname is written back with the same value that selects the row, so only certappinfos
     * changes in effect, and every row with that name is updated.
     */
    public void updateCertAppInfoByActName(String certAppInfo, String accountName) {
        ContentValues values = new ContentValues();
        values.put("accountname", accountName);
        values.put("certappinfos", certAppInfo);

        if(bDbConfig) {
            this.dbConfig.update("certappinfo",values,"accountname=\'" + escapeSql(accountName) + "\'");
            this.dbConfig.close();
        } else {
            this.db.update("certappinfo",values,"accountname=\'" + escapeSql(accountName) + "\'");
            this.db.close();
        }
    }

    /**
     * This is the same shape as the name variant but keyed on accountuid, and accountname and
     * certsn are left untouched.
     */
    public void updateCertAppInfoByActUid(String certAppInfo, String accountUid) {
        ContentValues values = new ContentValues();
        values.put("accountuid", accountUid);
        values.put("certappinfos", certAppInfo);

        if(bDbConfig) {
            this.dbConfig.update("certappinfo",values,"accountuid=\'" + escapeSql(accountUid) + "\'");
            this.dbConfig.close();
        } else {
            this.db.update("certappinfo",values,"accountuid=\'" + escapeSql(accountUid) + "\'");
            this.db.close();
        }
    }

    /**
     * Only certappinfos is set, so the account fields and the serial keep their stored values in
     * every row with this certsn.
     */
    public void updateCertAppInfoByCertSN(String certAppInfo, String certSN) {
        ContentValues values = new ContentValues();
        values.put("certappinfos", certAppInfo);

        if(bDbConfig) {
            this.dbConfig.update("certappinfo",values,"certsn=\'" + escapeSql(certSN) + "\'");
            this.dbConfig.close();
        } else {
            this.db.update("certappinfo",values,"certsn=\'" + escapeSql(certSN) + "\'");
            this.db.close();
        }
    }

    /**
     * The integer id is concatenated unquoted, which still forms a valid clause for any int,
     * including a negative one such as id=-1.
     */
    public void deleteCertAppInfo(int id) {
        if(bDbConfig) {
            this.dbConfig.delete("certappinfo","id=" + id);
            this.dbConfig.close();
        } else {
            this.db.delete("certappinfo","id=" + id);
            this.db.close();
        }
    }

    /**
     * Deletes every row that shares the serial, unlike deleteCertAppInfo, which targets a single
     * id.
     */
    public void deleteCertAppInfoByCertSN(String certSN) {
        if(bDbConfig) {
            this.dbConfig.delete("certappinfo","certsn=\'" + escapeSql(certSN) + "\'");
            this.dbConfig.close();
        } else {
            this.db.delete("certappinfo","certsn=\'" + escapeSql(certSN) + "\'");
            this.db.close();
        }
    }
}
